/*
 * Robolectric tests of MoreIconsConfig, the screen that fills a widget's icon slots. The helpers
 * open the screen, tap a slot button to get its AlertDialog menu, pick a menu row by label, and
 * read slots back from SQLDatabase by 1-based row and column. Pickers are started for a result, so
 * each test hands the result back with receiveResult and then takes the next request the screen
 * starts. Some tests set MoreIconsConstants.APP_LIST or preferences first, because the screen
 * reads both.
 */
package com.fenvivel.moreiconswidget;

import static com.fenvivel.moreiconswidget.TestHost.app;
import static com.fenvivel.moreiconswidget.TestHost.centre;
import static com.fenvivel.moreiconswidget.TestHost.drawableColor;
import static com.fenvivel.moreiconswidget.TestHost.fireAlarms;
import static com.fenvivel.moreiconswidget.TestHost.idle;
import static com.fenvivel.moreiconswidget.TestHost.place;
import static com.fenvivel.moreiconswidget.TestHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.Localytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/** Opens the config screen for a widget, as the widget's alarm does. */
	static MoreIconsConfig open(int appWidgetId) {
		Intent intent = new Intent(app(), MoreIconsConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		MoreIconsConfig config = Robolectric.buildActivity(MoreIconsConfig.class, intent).setup().get();
		// Dismisses the newest dialog after opening; on a first open this is the notes dialog, and
		// dismissing it leaves the grid free to tap.
		ShadowDialog.getLatestDialog().dismiss();
		return config;
	}

	static int id(String name) {
		// Slot views are found by resource name, r<row>i<col>, and the tappable part adds _button.
		return app().getResources().getIdentifier(name, "id", app().getPackageName());
	}

	static ImageView slotImage(Activity activity, int row, int col) {
		return (ImageView) activity.findViewById(id("r" + row + "i" + col));
	}

	/** Taps a slot of the config grid and returns the menu it opens. */
	static AlertDialog tapSlot(Activity activity, int row, int col) {
		activity.findViewById(id("r" + row + "i" + col + "_button")).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the menu row with this label. */
	static void choose(AlertDialog menu, String label) {
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Menu rows may be AddAdapter.ListItem or plain objects read through toString, so one
			// helper serves every menu.
			String text = item instanceof AddAdapter.ListItem ? ((AddAdapter.ListItem) item).text.toString() : item.toString();
			if (text.equals(label)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu row " + label);
	}

	static String labels(AlertDialog menu) {
		StringBuilder labels = new StringBuilder();
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Labels are joined with commas and no spaces, which is the form the assertions
			// compare against.
			labels.append(i == 0 ? "" : ",").append(((AddAdapter.ListItem) adapter.getItem(i)).text);
		}
		return labels.toString();
	}

	static AppInfo stored(int appWidgetId, int row, int col) {
		SQLDatabase db = new SQLDatabase(app());
		// The 1-based row and column are turned into the zero-based indices of iconConfigArray to
		// get the config name the slot is stored under.
		AppInfo appInfo = db.selectOneItem(app(), appWidgetId, MoreIconsConstants.iconConfigArray[row - 1][col - 1]);
		db.closeDatabase();
		return appInfo;
	}

	/** Installs a launchable activity with this label. */
	static ComponentName install(String packageName, String label) {
		// Registers an activity with the given label, plus a MAIN and LAUNCHER filter, in the
		// shadow package manager, so queries for launchable activities find it.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		info.applicationInfo.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	static ShadowActivity.IntentForResult nextForResult(Activity activity) throws Exception {
		// Polls up to 200 times, 10 ms apart (about two seconds), running queued work each round.
		// The request may only be started after work that a single idle does not finish.
		for (int i = 0; i < 200; i++) {
			idle();
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null) {
				return next;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("nothing started for a result");
	}

	@Test
	public void openingShowsTheStoredSlotsNotesOnceAndRunsTheLicenceCheck() throws Exception {
		// The flag is cleared first, so the assertion below shows that opening the screen set it.
		Localytics.UNLICENSED = false;
		int id = place(TwoByOne.class, R.layout.twobyone);
		store(id, 1, 2, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		Intent intent = new Intent(app(), MoreIconsConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		MoreIconsConfig config = Robolectric.buildActivity(MoreIconsConfig.class, intent).setup().get();
		assertEquals("Important Notes", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// A TwoByOne grid has slots up to r2i4 and no r2i5.
		assertNotNull(config.findViewById(id("r2i4")));
		assertNull(config.findViewById(id("r2i5")));
		assertEquals(drawableColor(R.drawable.gps_toggle), centre(((BitmapDrawable) slotImage(config, 1, 2).getDrawable()).getBitmap()));
		// A slot with nothing stored shows press_here.
		assertEquals(drawableColor(R.drawable.press_here), centre(((BitmapDrawable) slotImage(config, 1, 1).getDrawable()).getBitmap()));
		assertTrue(Localytics.UNLICENSED);
		assertFalse(config.isFinishing());

		ShadowDialog.getLatestDialog().dismiss();
		// reset clears the dialog record, so the null below proves that a second open shows no
		// dialog: the notes appear only once.
		ShadowDialog.reset();
		Robolectric.buildActivity(MoreIconsConfig.class, intent).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void pickingAnApplicationSavesItsLaunchIntent() throws Exception {
		ComponentName notes = install("com.example.notes", "Notes");
		install("com.example.alarm", "Alarm");
		// Cleared so that no list left over from an earlier test is reused.
		MoreIconsConstants.APP_LIST = null;
		int id = place(OneByOne.class, R.layout.onebyone);
		MoreIconsConfig config = open(id);
		AlertDialog menu = tapSlot(config, 1, 1);
		assertEquals("Applications,Shortcuts,System Toggles,Contacts,Direct Dial,Direct Message,Direct Email,Bookmarks,Do Nothing", labels(menu));
		choose(menu, "Applications");
		ShadowActivity.IntentForResult pick = nextForResult(config);
		// Request code 6 is the application pick. Later in this class, 7, 1 and 80 are the
		// shortcut pick, the shortcut maker and the application list reached from the shortcut
		// list.
		assertEquals(6, pick.requestCode);

		ActivityPicker picker = Robolectric.buildActivity(ActivityPicker.class, pick.intent).setup().get();
		// Alarm comes first even though Notes was installed first, so the list is ordered by
		// label.
		assertEquals("Alarm", ((LauncherActivity.ListItem) picker.getListAdapter().getItem(0)).label);
		int row = -1;
		for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
			if ("Notes".equals(((LauncherActivity.ListItem) picker.getListAdapter().getItem(i)).label)) row = i;
		}
		shadowOf(picker.getListView()).performItemClick(row);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// The picker's result is handed to the config screen by hand, because the shadow
		// activities do not pass results between themselves.
		shadowOf(config).receiveResult(pick.intent, shadowOf(picker).getResultCode(), result);

		AppInfo saved = stored(id, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_APPLICATION, saved.packageName);
		assertEquals("Notes", saved.title);
		// activityName holds the launch intent as a URI string, and parsing it gives back the
		// Notes component.
		assertEquals(notes, Intent.parseUri(saved.activityName, 0).getComponent());
		assertNotNull(saved.icon);
	}

	@Test
	public void pickingAShortcutOrTheApplicationsEntrySavesThem() throws Exception {
		ComponentName notes = install("com.example.notes", "Notes");
		int id = place(OneByOne.class, R.layout.onebyone);
		MoreIconsConfig config = open(id);
		choose(tapSlot(config, 1, 1), "Shortcuts");
		ShadowActivity.IntentForResult pick = nextForResult(config);
		assertEquals(7, pick.requestCode);
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());

		// The pick result names a shortcut maker, which the screen then starts with request code
		// 1.
		Intent maker = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName("com.example.dir", "com.example.dir.Make"));
		shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, maker);
		ShadowActivity.IntentForResult make = nextForResult(config);
		assertEquals(1, make.requestCode);
		Intent shortcut = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("file:///sdcard/docs"));
		// The 200×100 icon must come back with its wider side at the icon size, so the saved width
		// equals that size.
		Bitmap big = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Docs").putExtra(Intent.EXTRA_SHORTCUT_ICON, big);
		shadowOf(config).receiveResult(make.intent, Activity.RESULT_OK, made);
		AppInfo saved = stored(id, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_SHORTCUT, saved.packageName);
		assertEquals("Docs", saved.title);
		assertEquals("file:///sdcard/docs", Intent.parseUri(saved.activityName, 0).getDataString());
		int iconSize = (int) app().getResources().getDimension(android.R.dimen.app_icon_size);
		assertEquals(iconSize, ((BitmapDrawable) saved.icon).getBitmap().getWidth());

		choose(tapSlot(config, 2, 1), "Shortcuts");
		shadowOf(config).receiveResult(nextForResult(config).intent, Activity.RESULT_OK, maker);
		// With no icon extra, the shortcut is still saved, and its bitmap still has the icon size.
		made.removeExtra(Intent.EXTRA_SHORTCUT_ICON);
		shadowOf(config).receiveResult(nextForResult(config).intent, Activity.RESULT_OK, made);
		assertEquals("Docs", stored(id, 2, 1).title);
		assertEquals(iconSize, ((BitmapDrawable) stored(id, 2, 1).icon).getBitmap().getWidth());

		choose(tapSlot(config, 1, 2), "Shortcuts");
		pick = nextForResult(config);
		// Choosing the entry named Applications from the shortcut list makes the screen open the
		// application list with request code 80, and that result is saved as an application.
		shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Applications"));
		ShadowActivity.IntentForResult apps = nextForResult(config);
		assertEquals(80, apps.requestCode);
		shadowOf(config).receiveResult(apps.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setComponent(notes));
		assertEquals(MoreIconsConstants.PACKAGE_APPLICATION, stored(id, 1, 2).packageName);
		assertEquals("Notes", stored(id, 1, 2).title);
	}

	@Test
	public void pickingAToggleSavesIt() throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		MoreIconsConfig config = open(id);
		choose(tapSlot(config, 2, 1), "System Toggles");
		AlertDialog toggles = (AlertDialog) ShadowDialog.getLatestDialog();
		choose(toggles, "Wifi Toggle");
		assertEquals(MoreIconsConstants.PACKAGE_WIFI, stored(id, 2, 1).packageName);
		// The expected drawable is looked up with getToggleIconId for this widget id and the Wifi
		// package.
		assertEquals(drawableColor(MoreIconsConstants.getToggleIconId(app(), id, MoreIconsConstants.PACKAGE_WIFI, true)),
				centre(((BitmapDrawable) slotImage(config, 2, 1).getDrawable()).getBitmap()));
	}

	@Test
	public void clearingASlotAndSelectingNew() throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		store(id, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		MoreIconsConfig config = open(id);
		AlertDialog menu = tapSlot(config, 1, 1);
		// A slot that is already filled gets this shorter menu. Clear Icon stores PACKAGE_CLEARED
		// rather than removing the row, and the slot goes back to press_here.
		assertEquals("Select New,Clear Icon,Return", labels(menu));
		choose(menu, "Clear Icon");
		assertEquals(MoreIconsConstants.PACKAGE_CLEARED, stored(id, 1, 1).packageName);
		assertEquals(drawableColor(R.drawable.press_here), centre(((BitmapDrawable) slotImage(config, 1, 1).getDrawable()).getBitmap()));

		store(id, 1, 2, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		// The screen is reopened, so the slot filled just above shows as stored and gets the short
		// menu.
		config = open(id);
		choose(tapSlot(config, 1, 2), "Select New");
		assertTrue(labels((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Applications,Shortcuts"));
	}

	@Test
	public void savingMarksConfiguredWritesARecentBackupAndRedrawsTheWidget() throws Exception {
		// Only the parent folder is made, so saving must create the data folder itself for the
		// recent backup.
		new File(MoreIconsConstants.DATA_FOLDER).getParentFile().mkdirs();
		int id = place(ThreeByOne.class, R.layout.threebyone);
		// Drains the alarms from placing the widget, so the later fireAlarms call sees only the
		// redraw that saving schedules.
		fireAlarms();
		store(id, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		// Set to an empty list, so the assertNull below shows that saving clears it.
		MoreIconsConstants.APP_LIST = java.util.Collections.emptyList();
		MoreIconsConfig config = open(id);
		config.findViewById(R.id.save_button).performClick();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue((Boolean) MoreIconsConstants.getPreferences(app(), id).get(MoreIconsConstants.CONFIGURED));
		assertNull(MoreIconsConstants.APP_LIST);
		File recent = new File(MoreIconsConstants.DATA_FOLDER, "Recent-" + id + ".zip");
		assertTrue(recent.exists());
		recent.delete();

		java.util.List<Intent> fired = fireAlarms();
		assertEquals(1, fired.size());
		assertEquals(ThreeByOne.class.getName(), fired.get(0).getComponent().getClassName());
		// The redrawn widget shows the stored GPS toggle in slot 1,1.
		assertEquals(drawableColor(R.drawable.gps_toggle), TestHost.iconColor(id, 1, 1));
	}

	@Test
	public void menuAndButtonsOpenTheirScreensAndRedrawOnReturn() throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		MoreIconsConfig config = open(id);
		ShadowActivity shadow = shadowOf(config);
		String[] titles = {"Options", "Backup", "Restore"};
		// Menu ids 2, 3 and 4 open these screens with request codes 70, 51 and 50, each given the
		// widget id. Help is started without a result.
		int[] codes = {70, 51, 50};
		String[] screens = {"config.OptionsActivity", "importexport.ExportActivity", "importexport.RestoreActivity"};
		for (int i = 0; i < titles.length; i++) {
			shadow.clickMenuItem(i + 2);
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals(codes[i], started.requestCode);
			assertEquals("com.fenvivel.moreiconswidget." + screens[i], started.intent.getComponent().getClassName());
			assertEquals(id, started.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		shadow.clickMenuItem(MoreIconsConfig.HELP_ID);
		assertEquals("com.fenvivel.moreiconswidget.config.HelpListActivity", shadow.getNextStartedActivity().getComponent().getClassName());
		config.findViewById(R.id.options_button).performClick();
		assertEquals(70, shadow.getNextStartedActivityForResult().requestCode);

		store(id, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		// Returning from Options with RESULT_OK must make the screen re-read its slots and show
		// the newly stored toggle.
		shadow.receiveResult(new Intent(config, com.fenvivel.moreiconswidget.config.OptionsActivity.class), Activity.RESULT_OK, null);
		assertEquals(drawableColor(R.drawable.gps_toggle), centre(((BitmapDrawable) slotImage(config, 1, 1).getDrawable()).getBitmap()));
	}

	@Test
	public void sprintHeroFixReadsAndSavesSlotsUnderTheLayoutCode() throws Exception {
		int id = place(OneByTwo.class, R.layout.onebytwo);
		// With this preference set, the screen reads and writes slots under 102, the layout code
		// for this 1x2 widget, instead of under the widget id. The GPS row is written under 102
		// first, so its icon must appear.
		app().getSharedPreferences("MoreIconsConfig", 0).edit().putBoolean(MoreIconsConstants.SPRINT_HERO_FIX, true).commit();
		SQLDatabase db = new SQLDatabase(app());
		db.insertOrUpdateItem(app(), 102, "moreicons_r1c1_%s-%d", MoreIconsConstants.PACKAGE_GPS, "", "", "", null);
		db.closeDatabase();
		MoreIconsConfig config = open(id);
		assertEquals(drawableColor(R.drawable.gps_toggle), centre(((BitmapDrawable) slotImage(config, 1, 1).getDrawable()).getBitmap()));
		choose(tapSlot(config, 1, 2), "System Toggles");
		choose((AlertDialog) ShadowDialog.getLatestDialog(), "Battery Meter");
		db = new SQLDatabase(app());
		assertEquals(MoreIconsConstants.PACKAGE_BATTERY, db.selectOneItem(app(), 102, "moreicons_r1c2_%s-%d").packageName);
		// The new toggle is saved under 102 only, and nothing is written under the real widget id.
		assertNull(db.selectOneItem(app(), id, "moreicons_r1c2_%s-%d"));
		db.closeDatabase();
	}
}
