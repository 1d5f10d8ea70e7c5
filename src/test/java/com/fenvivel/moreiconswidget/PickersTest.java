/*
 * Tests the pickers a widget slot can launch: contact, dial, message and email lists, bookmarks,
 * icon packs and the older per-row slot list. FakeProviders is registered before each test, so the
 * list pickers read its fixed rows. Each test starts a picker from a slot menu and drives that
 * activity by hand. It then hands the picker's result code and intent back to the launching screen
 * with receiveResult and checks what ConfigTest.stored reads for the slot. Pickers load rows off
 * the main thread, so runPicker polls until an adapter appears.
 */
package com.fenvivel.moreiconswidget;

import static com.fenvivel.moreiconswidget.TestHost.app;
import static com.fenvivel.moreiconswidget.TestHost.idle;
import static com.fenvivel.moreiconswidget.TestHost.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ListAdapter;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.fenvivel.moreiconswidget.applicationlist.ConfigItemText;
import com.fenvivel.moreiconswidget.bettercut.BetterCutActivity;
import com.fenvivel.moreiconswidget.bettercut.BetterCutTabHost;

import com.fenvivel.moreiconswidget.bookmarklist.BookmarkItemText;
import com.fenvivel.moreiconswidget.bookmarklist.BookmarkItemTextView;
import com.fenvivel.moreiconswidget.bookmarklist.BookmarkListActivity;
import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.contacts.ContactItemText;
import com.fenvivel.moreiconswidget.contacts.ContactListActivity;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	@Before
	public void providers() {
		// Registered under the authorities the pickers query. OPENED is cleared so the
		// cursor-close check sees only this test's cursors.
		Robolectric.setupContentProvider(FakeProviders.Contacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(FakeProviders.Bookmarks.class, "browser");
		FakeProviders.OPENED.clear();
	}

	/** Chooses a menu entry for a slot and returns the picker it starts. */
	static ShadowActivity.IntentForResult startPicker(MoreIconsConfig config, int col, String entry) throws Exception {
		// Taps the slot at row 1 and the given column, then chooses the entry label from its menu.
		// The activity it launched, with its request code, is returned.
		ConfigTest.choose(ConfigTest.tapSlot(config, 1, col), entry);
		return ConfigTest.nextForResult(config);
	}

	/** Runs a list picker until its rows are loaded. */
	static <T extends ListActivity> T runPicker(Class<T> picker, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(picker, new Intent(intent)).setup().get();
		// Polls up to 300 times, 10 ms apart (about 3 seconds), idling the main looper each time
		// so the background load can post its adapter. It fails if no adapter appears.
		for (int i = 0; i < 300 && activity.getListAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertNotNull(activity.getListAdapter());
		return activity;
	}

	static String rows(ListAdapter adapter) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof ContactItemText) {
				ContactItemText c = (ContactItemText) item;
				// A contact row renders as its name alone, or as name, type and value when a phone
				// type is set. Any other item is treated as a bookmark.
				rows.append(c.name).append(c.phoneType == null ? "" : " " + c.phoneType + " " + c.phoneOrEmail).append(";");
			} else {
				rows.append(((BookmarkItemText) item).title).append(";");
			}
		}
		return rows.toString();
	}

	/** Picks a row and hands the picker's result back to the config screen. */
	static void pick(MoreIconsConfig config, ShadowActivity.IntentForResult started, ListActivity picker, int row) {
		shadowOf(picker.getListView()).performItemClick(row);
		// The picker's own result code and intent go to the config screen together with the
		// original request intent.
		shadowOf(config).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void contactsPickSavesTheContactWithNameAndIcon() throws Exception {
		int id = place(OneByTwo.class, R.layout.onebytwo);
		MoreIconsConfig config = ConfigTest.open(id);
		ShadowActivity.IntentForResult started = startPicker(config, 1, "Contacts");
		// The contacts entry must launch with request code 20 and contact_type 1.
		assertEquals(20, started.requestCode);
		assertEquals(1, started.intent.getIntExtra("contact_type", 0));
		ContactListActivity list = runPicker(ContactListActivity.class, started.intent);
		// Rows come sorted by name, and the person with a null name is left out, so three of the
		// four fake people appear.
		assertEquals("Ann;Bob;Zed;", rows(list.getListAdapter()));
		// Every cursor the picker opened must be closed once loading finishes.
		for (android.database.Cursor cursor : FakeProviders.OPENED) {
			assertTrue(cursor.isClosed());
		}
		pick(config, started, list, 0);
		AppInfo saved = ConfigTest.stored(id, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_CONTACTS, saved.packageName);
		assertEquals("Ann", saved.title);
		// The slot keeps a contacts Uri built from the picked person's id, 8, as its activity
		// name.
		assertEquals("content://com.android.contacts/contacts/8", saved.activityName);
		assertNotNull(saved.icon);
	}

	@Test
	public void directDialAndMessagePickSaveTheNumber() throws Exception {
		int id = place(OneByTwo.class, R.layout.onebytwo);
		MoreIconsConfig config = ConfigTest.open(id);
		String[] entries = {"Direct Dial", "Direct Message"};
		int[] codes = {25, 26};
		String[] packages = {MoreIconsConstants.PACKAGE_DIRECTDIAL, MoreIconsConstants.PACKAGE_DIRECTSMS};
		for (int i = 0; i < 2; i++) {
			ShadowActivity.IntentForResult started = startPicker(config, i + 1, entries[i]);
			assertEquals(codes[i], started.requestCode);
			// Dial and message both use contact_type 2, which lists phone rows labelled by data2:
			// 2 shows Mobile, 1 shows Home and 3 shows Work.
			assertEquals(2, started.intent.getIntExtra("contact_type", 0));
			ContactListActivity list = runPicker(ContactListActivity.class, started.intent);
			String rows = rows(list.getListAdapter());
			assertEquals(true, rows.startsWith("Ann Mobile: 5551234;Bob "));
			// The two numbers of one person may arrive in either order, so only their presence is
			// checked.
			assertEquals(true, rows.contains("Bob Home: 5559999;") && rows.contains("Bob Work: 5550000;"));
			pick(config, started, list, 0);
			AppInfo saved = ConfigTest.stored(id, 1, i + 1);
			assertEquals(packages[i], saved.packageName);
			// The picked number is stored in phoneNumber and the person's name as the title.
			assertEquals("5551234", saved.phoneNumber);
			assertEquals("Ann", saved.title);
			assertNotNull(saved.icon);
		}
	}

	@Test
	public void directEmailPickSavesTheAddress() throws Exception {
		int id = place(OneByTwo.class, R.layout.onebytwo);
		MoreIconsConfig config = ConfigTest.open(id);
		ShadowActivity.IntentForResult started = startPicker(config, 1, "Direct Email");
		assertEquals(27, started.requestCode);
		assertEquals(3, started.intent.getIntExtra("contact_type", 0));
		ContactListActivity list = runPicker(ContactListActivity.class, started.intent);
		// contact_type 3 lists only the email data row.
		assertEquals("Zed Email: zed@example.com;", rows(list.getListAdapter()));
		pick(config, started, list, 0);
		AppInfo saved = ConfigTest.stored(id, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_DIRECTEMAIL, saved.packageName);
		// The address is stored in the same phoneNumber field that the dial and message pickers
		// use.
		assertEquals("zed@example.com", saved.phoneNumber);
	}

	@Test
	public void bookmarkPickSavesTitleUrlAndIcon() throws Exception {
		int id = place(OneByTwo.class, R.layout.onebytwo);
		MoreIconsConfig config = ConfigTest.open(id);
		ShadowActivity.IntentForResult started = startPicker(config, 1, "Bookmarks");
		assertEquals(30, started.requestCode);
		BookmarkListActivity list = runPicker(BookmarkListActivity.class, started.intent);
		assertEquals("News;Org;", rows(list.getListAdapter()));
		// Each row view shows the URL under R.id.url as well as the title.
		BookmarkItemTextView row = (BookmarkItemTextView) list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("http://example.org/", ((android.widget.TextView) row.findViewById(R.id.url)).getText().toString());
		pick(config, started, list, 1);
		AppInfo saved = ConfigTest.stored(id, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_BOOKMARKS, saved.packageName);
		assertEquals("Org", saved.title);
		// The bookmark's URL is stored as the slot's activity name.
		assertEquals("http://example.org/", saved.activityName);
		assertNotNull(saved.icon);
	}

	/** Installs an icon pack: another app whose assets hold an icons folder of PNGs. */
	static String installIconPack() throws Exception {
		String pack = "com.betterandroid.icons.sample";
		File apk = File.createTempFile("pack", ".apk");
		// Builds a zip whose assets/icons folder holds two 8x8 PNGs, solid red then solid blue, so
		// a later test can tell from the colour which icon was picked.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		int[] colours = {0xffff0000, 0xff0000ff};
		for (int i = 0; i < colours.length; i++) {
			Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			icon.eraseColor(colours[i]);
			zip.putNextEntry(new ZipEntry("assets/icons/icon" + i + ".png"));
			icon.compress(Bitmap.CompressFormat.PNG, 0, zip);
			zip.closeEntry();
		}
		zip.close();
		// The zip is opened through reflection in a fresh AssetManager and registered as that
		// package's Resources with the shadow package manager, so the app can read the pack's
		// assets.
		AssetManager assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		Resources own = app().getResources();
		ShadowPackageManager.resources.put(pack, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pack;
		info.applicationInfo.nonLocalizedLabel = "Sample Icons";
		// Once installed, the pack is listed in the icon-pack menu by its label.
		shadowOf(app().getPackageManager()).installPackage(info);
		return pack;
	}

	@Test
	public void changeIconTakesAnIconFromAnInstalledPack() throws Exception {
		String pack = installIconPack();
		int id = place(OneByOne.class, R.layout.onebyone);
		// The slot is first filled with a bookmark, so the test can check that changing the icon
		// keeps the package.
		TestHost.store(id, 1, 1, WidgetsTest.slot(MoreIconsConstants.PACKAGE_BOOKMARKS, "http://example.com/"));
		MoreIconsConfig config = ConfigTest.open(id);
		AlertDialog menu = ConfigTest.tapSlot(config, 1, 1);
		ConfigTest.choose(menu, "Change Icon");
		AlertDialog packs = (AlertDialog) ShadowDialog.getLatestDialog();
		// The installed packs appear between the fixed get and do-nothing entries.
		assertEquals("Get Icon Packs,Sample Icons,Do Nothing", ConfigTest.labels(packs));
		ConfigTest.choose(packs, "Sample Icons");
		ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
		assertEquals(40, started.requestCode);
		assertEquals(pack, started.intent.getStringExtra("PACKAGE"));

		// The tab host and the grid are built separately. The grid gets the PACKAGE and ACTIVITY
		// extras by hand, and clicking an icon sets the result on the host.
		BetterCutTabHost host = Robolectric.buildActivity(BetterCutTabHost.class, new Intent(started.intent)).setup().get();
		Intent tab = new Intent(host, BetterCutActivity.class).putExtra("PACKAGE", pack).putExtra("ACTIVITY", "icons");
		BetterCutActivity grid = Robolectric.buildActivity(BetterCutActivity.class, tab).setup().get();
		GridView icons = (GridView) grid.findViewById(R.id.myGrid);
		assertEquals(2, icons.getAdapter().getCount());
		icons.getAdapter().getView(1, null, icons).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(host).getResultIntent());

		AppInfo saved = ConfigTest.stored(id, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_BOOKMARKS, saved.packageName);
		// Position 1 is the blue icon, so the stored icon's centre pixel must be 0xff0000ff.
		assertEquals(0xff0000ff, TestHost.centre(((BitmapDrawable) saved.icon).getBitmap()));
	}

	/** Long-presses a row of the older slot list and picks a menu row. */
	static void longPressChoose(ConfigItemListActivity list, int row, String label) {
		// Calls the long-click listener directly, with a null view and the row as both position
		// and id.
		android.widget.ListView view = list.getListView();
		view.getOnItemLongClickListener().onItemLongClick(view, null, row, row);
		ConfigTest.choose((AlertDialog) ShadowDialog.getLatestDialog(), label);
	}

	@Test
	public void olderSlotListSavesEachMenuChoice() throws Exception {
		ComponentName notes = ConfigTest.install("com.example.notes", "Notes");
		MoreIconsConstants.APP_LIST = null;
		int id = place(FourByOne.class, R.layout.fourbyone);
		// The slot at column 7 holds the GPS toggle.
		TestHost.store(id, 1, 7, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		// slots whose contact, number or bookmark is gone show as errors
		String[] lost = {MoreIconsConstants.PACKAGE_CONTACTS, MoreIconsConstants.PACKAGE_DIRECTDIAL,
				MoreIconsConstants.PACKAGE_DIRECTSMS, MoreIconsConstants.PACKAGE_BOOKMARKS};
		for (int i = 0; i < lost.length; i++) {
			TestHost.store(id, 1, 3 + i, new AppInfo(lost[i]));
		}
		// ROW and COLS make the list show row 1 with eight slots, and list position p maps to slot
		// column p + 1.
		Intent intent = new Intent(app(), ConfigItemListActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ROW", 1).putExtra("COLS", 8);
		ConfigItemListActivity list = Robolectric.buildActivity(ConfigItemListActivity.class, intent).setup().get();
		assertEquals(8, list.getListAdapter().getCount());
		for (int i = 0; i < lost.length; i++) {
			assertEquals("Error", ((ConfigItemText) list.getListAdapter().getItem(2 + i)).getText());
		}
		assertEquals("GPS Toggle", ((ConfigItemText) list.getListAdapter().getItem(6)).getText());
		assertEquals("Empty", ((ConfigItemText) list.getListAdapter().getItem(0)).getText());

		longPressChoose(list, 0, "Applications");
		ShadowActivity.IntentForResult apps = ConfigTest.nextForResult(list);
		// Clicks the app picker's row whose label is Notes.
		ActivityPicker picker = Robolectric.buildActivity(ActivityPicker.class, apps.intent).setup().get();
		for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
			if ("Notes".equals(((LauncherActivity.ListItem) picker.getListAdapter().getItem(i)).label)) {
				shadowOf(picker.getListView()).performItemClick(i);
			}
		}
		shadowOf(list).receiveResult(apps.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		AppInfo app = ConfigTest.stored(id, 1, 1);
		assertEquals("com.example.notes", app.packageName);
		assertEquals("Notes", app.title);
		assertEquals("Notes", ((ConfigItemText) list.getListAdapter().getItem(0)).getText());

		longPressChoose(list, 1, "System Toggles");
		ConfigTest.choose((AlertDialog) ShadowDialog.getLatestDialog(), "Silent Mode");
		assertEquals(MoreIconsConstants.PACKAGE_SILENT, ConfigTest.stored(id, 1, 2).packageName);

		longPressChoose(list, 2, "Contacts");
		ShadowActivity.IntentForResult pickContact = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pickContact.intent.getAction());
		// This entry uses the platform ACTION_PICK, so the test returns a contacts Uri itself, and
		// the name is then read through the fake provider.
		shadowOf(list).receiveResult(pickContact.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://com.android.contacts/contacts/8")));
		assertEquals(MoreIconsConstants.PACKAGE_CONTACTS, ConfigTest.stored(id, 1, 3).packageName);
		assertEquals("Ann", ConfigTest.stored(id, 1, 3).title);

		String[] entries = {"Direct Dial", "Direct Message"};
		String[] packages = {MoreIconsConstants.PACKAGE_DIRECTDIAL, MoreIconsConstants.PACKAGE_DIRECTSMS};
		for (int i = 0; i < entries.length; i++) {
			longPressChoose(list, 3 + i, entries[i]);
			ShadowActivity.IntentForResult pickNumber = shadowOf(list).getNextStartedActivityForResult();
			assertEquals(2, pickNumber.intent.getIntExtra("contact_type", 0));
			ContactListActivity numbers = runPicker(ContactListActivity.class, pickNumber.intent);
			shadowOf(numbers.getListView()).performItemClick(0);
			shadowOf(list).receiveResult(pickNumber.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
			// List position 3 + i is slot column 4 + i, and the first phone row's number is
			// stored.
			assertEquals(packages[i], ConfigTest.stored(id, 1, 4 + i).packageName);
			assertEquals("5551234", ConfigTest.stored(id, 1, 4 + i).phoneNumber);
		}

		longPressChoose(list, 5, "Bookmarks");
		ShadowActivity.IntentForResult bookmarks = shadowOf(list).getNextStartedActivityForResult();
		BookmarkListActivity bookmarkList = runPicker(BookmarkListActivity.class, bookmarks.intent);
		shadowOf(bookmarkList.getListView()).performItemClick(0);
		shadowOf(list).receiveResult(bookmarks.intent, Activity.RESULT_OK, shadowOf(bookmarkList).getResultIntent());
		assertEquals("http://example.com/news", ConfigTest.stored(id, 1, 6).activityName);

		longPressChoose(list, 6, "Clear Icon");
		// Clear Icon stores the PACKAGE_CLEARED marker, and the row shows as Empty again.
		assertEquals(MoreIconsConstants.PACKAGE_CLEARED, ConfigTest.stored(id, 1, 7).packageName);
		assertEquals("Empty", ((ConfigItemText) list.getListAdapter().getItem(6)).getText());
	}
}
