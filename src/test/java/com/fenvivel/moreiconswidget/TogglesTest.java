/*
 * Checks each system toggle a slot can hold: the icon drawn for the starting state, the change a
 * tap makes to the shadowed system service or setting, and the redraw after the system reports
 * that change. Every test builds a 1x1 widget with the toggle in row 1, column 1, then uses
 * TestHost to tap it and to flush the looper, services and alarms. Colours are compared through
 * the centre pixels of app drawables. Redraws of icons without a fixed drawable are detected by
 * bitmap identity. Sticky services are also restarted with a null intent to show that the toggle
 * state survives.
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.global.RNew;
import com.fenvivel.moreiconswidget.toggles.AutoRotateService;
import com.fenvivel.moreiconswidget.toggles.BatteryLevelService;
import com.fenvivel.moreiconswidget.toggles.BluetoothToggleService;
import com.fenvivel.moreiconswidget.toggles.BrightnessRefresh;
import com.fenvivel.moreiconswidget.toggles.FourGToggleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;

import wimax.WimaxManager;

@RunWith(RobolectricTestRunner.class)
public class TogglesTest {

	/** A 1x1 widget holding the toggle in its first slot, drawn. */
	static int widgetWith(String toggle) throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		store(id, 1, 1, new AppInfo(toggle));
		// Drawn now so the first assertion sees the icon for the state the test set up before this
		// call.
		WidgetsTest.update(id);
		return id;
	}

	/** The system's broadcast of a changed state, as the host sends it. */
	static void systemBroadcast(String action) throws Exception {
		// idle delivers the broadcast to the app's receivers, and fireAlarms then runs whatever
		// redraw they scheduled.
		app().sendBroadcast(new Intent(action));
		TestHost.idle();
		fireAlarms();
	}

	/** The bitmap drawn in the first slot; a redraw puts a new one there. */
	static Bitmap drawn(int id) {
		ImageView icon = (ImageView) TestHost.view(id).findViewById(RNew.iconArray[0][0]);
		// Returns the Bitmap object itself; callers use assertNotSame, so any redraw counts even
		// when its colours match.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	@Test
	public void wifiToggleSwitchesWifiAndRedraws() throws Exception {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Starts with wifi off so the first drawn icon must be wifi_off.
		wifi.setWifiEnabled(false);
		int id = widgetWith(MoreIconsConstants.PACKAGE_WIFI);
		assertEquals(drawableColor(R.drawable.wifi_off), iconColor(id, 1, 1));
		tap(id, 1, 1);
		// The tap switches wifi but does not redraw; the icon changes only after the state
		// broadcast below.
		assertTrue(wifi.isWifiEnabled());
		systemBroadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertEquals(drawableColor(R.drawable.wifi_on), iconColor(id, 1, 1));
	}

	@Test
	public void bluetoothToggleSwitchesTheAdapterAndRedraws() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		int id = widgetWith(MoreIconsConstants.PACKAGE_BLUETOOTH);
		assertEquals(drawableColor(R.drawable.bluetooth_off), iconColor(id, 1, 1));
		tap(id, 1, 1);
		assertTrue(adapter.isEnabled());
		systemBroadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
		assertEquals(drawableColor(R.drawable.bluetooth_on), iconColor(id, 1, 1));
		// After the redraw, a restart with no intent must keep the adapter on rather than toggling
		// it again.
		restartWithoutIntent(BluetoothToggleService.class);
		assertTrue(adapter.isEnabled());
	}

	/** The system restarts a killed sticky service with no intent; it leaves the toggle alone. */
	static void restartWithoutIntent(Class<? extends android.app.Service> service) {
		// onStartCommand is called directly so the service gets a null intent, as on a sticky
		// restart, with no controller-supplied intent.
		Robolectric.buildService(service).create().get().onStartCommand(null, 0, 1);
		TestHost.idle();
	}

	@Test
	public void silentAndVibrateTogglesSwitchTheRingerAndRedraw() throws Exception {
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int silent = widgetWith(MoreIconsConstants.PACKAGE_SILENT);
		int vibrate = widgetWith(MoreIconsConstants.PACKAGE_VIBRATE);
		assertEquals(drawableColor(R.drawable.sound_on), iconColor(silent, 1, 1));
		assertEquals(drawableColor(R.drawable.vibrate_off), iconColor(vibrate, 1, 1));

		// From normal mode, the vibrate toggle switches the ringer to vibrate.
		tap(vibrate, 1, 1);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		systemBroadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
		assertEquals(drawableColor(R.drawable.vibrate_on), iconColor(vibrate, 1, 1));

		// Vibrate is tapped again before silent; only the silent mode that follows is asserted,
		// not the state in between.
		tap(vibrate, 1, 1);
		tap(silent, 1, 1);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		systemBroadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
		assertEquals(drawableColor(R.drawable.sound_off), iconColor(silent, 1, 1));
		// vibrate leaves silent mode alone
		tap(vibrate, 1, 1);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void airplaneToggleWritesTheSettingAndRedraws() throws Exception {
		int id = widgetWith(MoreIconsConstants.PACKAGE_AIRPLANE);
		assertEquals(drawableColor(R.drawable.airplane_off), iconColor(id, 1, 1));
		tap(id, 1, 1);
		// Extra flush of the alarms; fireAlarms returns at once when nothing is scheduled.
		fireAlarms();
		// Read with a default of 0, so a missing setting counts as off.
		assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		assertEquals(drawableColor(R.drawable.airplane_on), iconColor(id, 1, 1));
	}

	@Test
	public void autoRotateToggleFlipsRotationAndRedraws() throws Exception {
		Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		int id = widgetWith(MoreIconsConstants.PACKAGE_AUTOROTATE);
		assertEquals(drawableColor(R.drawable.autorotate_off), iconColor(id, 1, 1));
		tap(id, 1, 1);
		TestHost.idle();
		fireAlarms();
		assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(drawableColor(R.drawable.autorotate_on), iconColor(id, 1, 1));
		// every redraw so far leaves a single observer of the setting
		WidgetsTest.update(id);
		assertEquals(1, shadowOf(app().getContentResolver())
				.getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).size());
		// The restart must leave the setting at 1 rather than flipping it back to 0.
		restartWithoutIntent(AutoRotateService.class);
		assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void brightnessToggleStepsThroughLevelsThenAutomatic() throws Exception {
		android.content.ContentResolver resolver = app().getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Manual mode at level 30, below the first step.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);
		int id = widgetWith(MoreIconsConstants.PACKAGE_BRIGHTNESS);
		// Traced from 30, each tap moves to the next value: 30 to 84, 84 to 168, 168 to 255. The
		// tap after 255 turns on automatic mode, and the next returns to manual at 84.
		int[] steps = {84, 168, 255};
		for (int step : steps) {
			Bitmap before = drawn(id);
			List<Intent> fired = tap(id, 1, 1);
			assertEquals(step, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
			// Each step starts a BrightnessRefresh activity. The test builds it from that intent
			// so its work runs, then fires the alarms and expects a new bitmap.
			Intent refresh = shadowOf(app()).getNextStartedActivity();
			assertEquals(BrightnessRefresh.class.getName(), refresh.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(BrightnessRefresh.class, refresh).setup().get();
			fireAlarms();
			assertNotSame(before, drawn(id));
			// Finished before the next step, so only one refresh activity is alive at a time.
			activity.finish();
		}
		tap(id, 1, 1);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
		tap(id, 1, 1);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(84, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void batteryToggleDrawsTheLevelAndKeepsItCurrent() throws Exception {
		// A static field outlives a single test in the same JVM, so it is cleared first and again
		// at the end to keep other tests from seeing this test's receiver.
		BatteryLevelService.batteryLevelReceiver = null;
		int id = widgetWith(MoreIconsConstants.PACKAGE_BATTERY);
		Bitmap before = drawn(id);
		// Boot completion starts the battery service; runServices runs it so its receiver is
		// registered before the level broadcast.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle();
		TestHost.runServices();
		// A level of 30 on a scale of 60 gives 30 * 100 / 60 = 50 percent, which getBatteryLevel
		// must return.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
		TestHost.idle();
		fireAlarms();
		assertEquals(50, BatteryLevelService.getBatteryLevel(app()));
		assertNotSame(before, drawn(id));

		// A second boot must not add a second alarm: exactly one stays scheduled.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle();
		android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		BatteryLevelService.batteryLevelReceiver = null;
	}

	@Test
	public void gpsToggleOpensLocationSettings() throws Exception {
		int id = widgetWith(MoreIconsConstants.PACKAGE_GPS);
		tap(id, 1, 1);
		// GPS is not switched in place; the tap opens the location source settings screen instead.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void fourGToggleSwitchesWimaxAndRedraws() throws Exception {
		WimaxManager wimax = new WimaxManager(app());
		ShadowContextImpl context = Shadow.extract(app().getBaseContext());
		// Registered under "wimax" on the base context before the widget is drawn, so the first
		// icon already comes from this manager's state.
		context.setSystemService("wimax", wimax);
		int id = widgetWith(MoreIconsConstants.PACKAGE_WIMAX);
		assertEquals(drawableColor(R.drawable.fourg_off), iconColor(id, 1, 1));
		tap(id, 1, 1);
		TestHost.idle();
		fireAlarms();
		assertEquals(WimaxManager.WIMAX_STATE_ENABLED, wimax.getWimaxState());
		assertEquals(drawableColor(R.drawable.fourg_on), iconColor(id, 1, 1));
		restartWithoutIntent(FourGToggleService.class);
		assertEquals(WimaxManager.WIMAX_STATE_ENABLED, wimax.getWimaxState());
	}

	@Test
	public void oldToggleIconsSettingDrawsTheOldSet() throws Exception {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		int id = widgetWith(MoreIconsConstants.PACKAGE_WIFI);
		// The key is OLD_TOGGLE_ICONS formatted with this widget's id, stored in the
		// MoreIconsConfig preferences file.
		app().getSharedPreferences("MoreIconsConfig", 0).edit()
				.putBoolean(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, id), true).commit();
		WidgetsTest.update(id);
		assertEquals(drawableColor(R.drawable.old_wifi_off), iconColor(id, 1, 1));
		// Guards the test itself: if both sets shared a centre colour, the first assertion could
		// not tell them apart.
		assertFalse(drawableColor(R.drawable.old_wifi_off) == drawableColor(R.drawable.wifi_off));
	}
}
