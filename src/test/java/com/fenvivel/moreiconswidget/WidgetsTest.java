/*
 * Exercises the widget side of the app across all seven sizes. It covers what placing a widget
 * stores and draws, what each kind of slot launches when tapped, cleanup on delete, slots shared
 * by layout code, selector colours and malformed click data. Tests place widgets through TestHost,
 * write slots with store or straight into SQLDatabase, and redraw with update. They check results
 * through started activities, alarm intents, database rows and the MoreIconsConfig preferences.
 * SIZES and update are also used by TogglesTest and StartApp.
 */
package com.fenvivel.moreiconswidget;

import static com.fenvivel.moreiconswidget.TestHost.app;
import static com.fenvivel.moreiconswidget.TestHost.drawableColor;
import static com.fenvivel.moreiconswidget.TestHost.fireAlarms;
import static com.fenvivel.moreiconswidget.TestHost.iconColor;
import static com.fenvivel.moreiconswidget.TestHost.place;
import static com.fenvivel.moreiconswidget.TestHost.store;
import static com.fenvivel.moreiconswidget.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ImageView;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.global.RNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Each row is {provider class, layout resource, layout code the widget stores under
	 * CONFIG_LAYOUT, slots per row}. The last value bounds loops over the two rows and locates the
	 * gear at row 2, last slot, e.g. row 2 col 8 for FourByOne.
	 */
	static final Object[][] SIZES = {
		{OneByOne.class, R.layout.onebyone, 101, 2}, {OneByTwo.class, R.layout.onebytwo, 102, 4},
		{OneByThree.class, R.layout.onebythree, 103, 6}, {OneByFour.class, R.layout.onebyfour, 104, 8},
		{TwoByOne.class, R.layout.twobyone, 201, 4}, {ThreeByOne.class, R.layout.threebyone, 301, 6},
		{FourByOne.class, R.layout.fourbyone, 401, 8}};

	/**
	 * activityName carries the slot's launch data, an intent URI or a content URI depending on the
	 * package constant; the title and default icon are filled so the row can be stored and drawn.
	 */
	static AppInfo slot(String packageName, String activityName) {
		AppInfo appInfo = new AppInfo(packageName);
		appInfo.activityName = activityName;
		appInfo.title = "t";
		appInfo.icon = new BitmapDrawable(app().getResources(),
				MoreIconsConstants.loadBitmapFromDrawableId(app(), R.drawable.sym_def_app_icon));
		return appInfo;
	}

	/** Redraws a widget through the app's own update path. */
	static void update(int appWidgetId) throws Exception {
		// fireAlarms afterwards runs any alarms and services the redraw scheduled, so the views
		// are final on return.
		MoreIconsConstants.updateOneWidget(app(), appWidgetId);
		fireAlarms();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void placingEachSizeStoresLayoutDrawsSlotsAndOpensConfig() throws Exception {
		for (Object[] size : SIZES) {
			int id = place((Class<? extends AppWidgetProvider>) size[0], (Integer) size[1]);
			int cols = (Integer) size[3];
			// getPreferences is read with the unformatted CONFIG_LAYOUT name, and the value must
			// equal the size's layout code, e.g. 104 for OneByFour.
			assertEquals(size[2], MoreIconsConstants.getPreferences(app(), id).get(MoreIconsConstants.CONFIG_LAYOUT));
			SQLDatabase db = new SQLDatabase(app());
			// Placing alone fills the last slot of row 2 with the config entry.
			assertEquals(MoreIconsConstants.PACKAGE_CONFIG,
					db.selectOneItem(app(), id, MoreIconsConstants.iconConfigArray[1][cols - 1]).packageName);
			db.closeDatabase();
			assertEquals(drawableColor(R.drawable.gear), iconColor(id, 2, cols));

			// The first alarm after placing opens MoreIconsConfig for this widget's id.
			List<Intent> fired = fireAlarms();
			assertEquals(MoreIconsConfig.class.getName(), fired.get(0).getComponent().getClassName());
			assertEquals(id, fired.get(0).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			// Drains the started activities so the next getNextStartedActivity returns the one the
			// tap starts.
			while (shadowOf(app()).getNextStartedActivity() != null) { }
			tap(id, 2, cols);
			Intent config = shadowOf(app()).getNextStartedActivity();
			assertEquals(MoreIconsConfig.class.getName(), config.getComponent().getClassName());
			assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

			store(id, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
			update(id);
			assertEquals(drawableColor(R.drawable.gps_toggle), iconColor(id, 1, 1));
			assertEquals(drawableColor(R.drawable.gear), iconColor(id, 2, cols));
			// An empty slot is drawn with the invisible drawable.
			assertEquals(drawableColor(R.drawable.invisible), iconColor(id, 1, 2));
		}
	}

	@Test
	public void tappingSlotsLaunchesWhatTheyHold() throws Exception {
		// FourByOne has 8 slots per row: room for seven launch kinds in row 1 and the gear at row
		// 2, col 8.
		int id = place(FourByOne.class, R.layout.fourbyone);
		Intent app = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example.notes", "com.example.notes.Main"));
		Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/short"));
		store(id, 1, 1, slot(MoreIconsConstants.PACKAGE_APPLICATION, app.toURI()));
		store(id, 1, 2, slot(MoreIconsConstants.PACKAGE_SHORTCUT, shortcut.toURI()));
		store(id, 1, 3, slot(MoreIconsConstants.PACKAGE_CONTACTS, "content://com.android.contacts/contacts/7"));
		AppInfo dial = slot(MoreIconsConstants.PACKAGE_DIRECTDIAL, "content://com.android.contacts/data/3");
		// For direct dial, SMS and email the target is read from phoneNumber, so the email slot
		// keeps its address in that field too.
		dial.phoneNumber = "5551234";
		store(id, 1, 4, dial);
		AppInfo sms = slot(MoreIconsConstants.PACKAGE_DIRECTSMS, "content://com.android.contacts/data/3");
		sms.phoneNumber = "5551234";
		store(id, 1, 5, sms);
		AppInfo mail = slot(MoreIconsConstants.PACKAGE_DIRECTEMAIL, "content://com.android.contacts/data/4");
		mail.phoneNumber = "ann@example.com";
		store(id, 1, 6, mail);
		store(id, 1, 7, slot(MoreIconsConstants.PACKAGE_BOOKMARKS, "http://example.com/"));
		update(id);
		org.robolectric.shadows.ShadowApplication host = shadowOf(app());
		while (host.getNextStartedActivity() != null) { }

		tap(id, 1, 1);
		assertEquals("com.example.notes.Main", host.getNextStartedActivity().getComponent().getClassName());
		tap(id, 1, 2);
		assertEquals("http://example.com/short", host.getNextStartedActivity().getDataString());
		tap(id, 1, 3);
		Intent contact = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals("content://com.android.contacts/contacts/7", contact.getDataString());
		// Direct dial uses ACTION_CALL with a tel: URI built from phoneNumber, while SMS below
		// uses ACTION_SENDTO with smsto:.
		tap(id, 1, 4);
		Intent call = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
		tap(id, 1, 5);
		Intent text = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("smsto:5551234", text.getDataString());
		tap(id, 1, 6);
		Intent email = host.getNextStartedActivity();
		// Email goes out as ACTION_SEND with the address as the first element of EXTRA_EMAIL, not
		// as intent data.
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(id, 1, 7);
		assertEquals("http://example.com/", host.getNextStartedActivity().getDataString());
		tap(id, 2, 8);
		Intent config = host.getNextStartedActivity();
		assertEquals(MoreIconsConfig.class.getName(), config.getComponent().getClassName());
		assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		Vibrator vibrator = (Vibrator) app().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		assertFalse(shadowOf(vibrator).isVibrating());
		// With VIBRATE_MODE set for this widget id, a tap also vibrates for 25 ms.
		app().getSharedPreferences("MoreIconsConfig", 0).edit()
				.putBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, id), true).commit();
		tap(id, 1, 1);
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void deletingAWidgetRemovesItsSettingsAndSlots() throws Exception {
		int id = place(TwoByOne.class, R.layout.twobyone);
		store(id, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		// The broadcast is aimed explicitly at TwoByOne so its provider receives the delete.
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app(), TwoByOne.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		app().sendBroadcast(deleted);
		TestHost.idle();
		SQLDatabase db = new SQLDatabase(app());
		// Both the database rows for the id and its CONFIG_LAYOUT preference must be gone.
		assertTrue(db.selectAllItems(app(), id).isEmpty());
		db.closeDatabase();
		assertFalse(app().getSharedPreferences("MoreIconsConfig", 0)
				.contains(String.format(MoreIconsConstants.CONFIG_LAYOUT, id)));
	}

	@Test
	public void sprintHeroFixKeysSlotsByLayoutCode() throws Exception {
		// With this flag set, slots are stored under the layout code 301 instead of the widget id,
		// so both ThreeByOne widgets share one set.
		app().getSharedPreferences("MoreIconsConfig", 0).edit().putBoolean(MoreIconsConstants.SPRINT_HERO_FIX, true).commit();
		int first = place(ThreeByOne.class, R.layout.threebyone);
		int second = place(ThreeByOne.class, R.layout.threebyone);
		store(first, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		SQLDatabase db = new SQLDatabase(app());
		Map<String, AppInfo> byLayout = db.selectAllItems(app(), 301);
		// Rows keep the raw key string with its format specifiers unfilled.
		assertEquals(MoreIconsConstants.PACKAGE_GPS, byLayout.get("moreicons_r1c1_%s-%d").packageName);
		assertTrue(db.selectAllItems(app(), first).isEmpty());
		db.closeDatabase();
		// The second widget never had a slot stored, yet it draws the GPS icon from the shared
		// row.
		update(second);
		assertEquals(drawableColor(R.drawable.gps_toggle), iconColor(second, 1, 1));

		// deleting one widget keeps the slots its twins share
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app(), ThreeByOne.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		TestHost.idle();
		db = new SQLDatabase(app());
		// After the first widget is deleted, the shared row for 301 is still there for the second.
		assertEquals(MoreIconsConstants.PACKAGE_GPS, db.selectAllItems(app(), 301).get("moreicons_r1c1_%s-%d").packageName);
		db.closeDatabase();
	}

	@Test
	public void selectorTakesTheWidgetColourWithYellowByDefault() throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		update(id);
		ImageView selector = (ImageView) TestHost.view(id).findViewById(RNew.iconSelectorArray[1][1]);
		int[] pressed = {android.R.attr.state_pressed};
		// Setting the pressed state on the selector's drawable makes getCurrent return the shade
		// shown while tapping.
		selector.getDrawable().setState(pressed);
		assertEquals(drawableColor(R.drawable.yellow_shade), TestHost.centre(bitmap(selector)));

		// ICON_COLOR formatted with the widget id picks the shade; without it the selector is
		// yellow.
		app().getSharedPreferences("MoreIconsConfig", 0).edit()
				.putInt(String.format(MoreIconsConstants.ICON_COLOR, id), MoreIconsConstants.ICON_COLOR_RED).commit();
		update(id);
		selector.getDrawable().setState(pressed);
		assertEquals(drawableColor(R.drawable.red_shade), TestHost.centre(bitmap(selector)));
	}

	static Bitmap bitmap(ImageView view) {
		// getCurrent resolves the selector's drawable to the one for its current state, cast here
		// to BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable().getCurrent()).getBitmap();
	}

	@Test
	public void clickDataWithoutAWidgetIdOrPackageLaunchesNothing() throws Exception {
		org.robolectric.shadows.ShadowApplication host = shadowOf(app());
		// Click data is fields joined by '|': a widget id of 0, a string holding only an id and a
		// key, and a CONTACTS entry whose last field is empty. Each must start nothing.
		String[] data = {"0|moreicons_r1c1_%s-%d|com.fenvivel.moreiconswidget.CONFIG|",
				"5|moreicons_r1c1_%s-%d", "5|moreicons_r1c1_%s-%d|com.fenvivel.moreiconswidget.CONTACTS|"};
		for (String clickData : data) {
			// The click data travels in EXTRA_APPWIDGET_ID as a String, not an int.
			Intent click = new Intent(app(), LauncherService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, clickData);
			org.robolectric.Robolectric.buildService(LauncherService.class, click).create().startCommand(0, 1);
			assertTrue(fireAlarms().isEmpty());
			assertNull(host.getNextStartedActivity());
		}
		// a sticky restart brings no intent, and an intent may carry other extras only
		Intent other = new Intent(app(), LauncherService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		// The same extra as an int carries no click data string.
		org.robolectric.Robolectric.buildService(LauncherService.class, other).create().startCommand(0, 1);
		// Called directly with a null intent and startId 2, as a sticky restart delivers it.
		org.robolectric.Robolectric.buildService(LauncherService.class).create().get().onStartCommand(null, 0, 2);
		assertTrue(fireAlarms().isEmpty());
		assertNull(host.getNextStartedActivity());
	}

	@Test
	public void anOlderVersionsPackageRowLaunchesThatAppOnTheFirstTapAfterARedraw() throws Exception {
		// Checked first so the test covers an activity icon that is not a BitmapDrawable.
		ComponentName notes = ConfigTest.install("com.example.notes", "Notes");
		assertFalse(app().getPackageManager().getActivityIcon(notes) instanceof BitmapDrawable);
		int id = place(OneByOne.class, R.layout.onebyone);
		SQLDatabase db = new SQLDatabase(app());
		// The row holds the real package and class names in place of a slot-type constant, with an
		// empty third column and no icon.
		db.insertOrUpdateItem(app(), id, "moreicons_r1c1_%s-%d", notes.getPackageName(), notes.getClassName(), "", "Notes", null);
		db.closeDatabase();
		update(id);
		while (shadowOf(app()).getNextStartedActivity() != null) { }
		tap(id, 1, 1);
		// The very first tap after the redraw must launch that component.
		assertEquals(notes, shadowOf(app()).getNextStartedActivity().getComponent());
	}
}
