/*
 * Wraps Robolectric's shadows so tests can drive the app the way a launcher and the OS would.
 * Widgets are created through the shadow AppWidgetManager and slots are written with
 * MoreIconsConstants.savePackage. tap, fireAlarms and runServices then flush the main looper, the
 * started services and the scheduled alarms in turn until no work is left. Row and column
 * arguments are 1-based throughout and are turned into 0-based indexes into iconConfigArray,
 * iconSelectorArray and iconArray. Every helper goes through the one application returned by
 * app().
 */
package com.fenvivel.moreiconswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.global.RNew;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the home screen and the system for the tests: places widgets, taps their slots, delivers
 * alarms and runs the services that were started.
 */
public class TestHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		// The raw cast only satisfies createWidget's generic signature; the call returns the new
		// appWidgetId that every other helper takes.
		return shadowOf(widgets()).createWidget((Class) provider, layout);
	}

	/** Stores a slot of a widget as the config screen does. */
	public static void store(int appWidgetId, int row, int col, AppInfo appInfo) {
		// Row 1, col 1 maps to iconConfigArray[0][0]; passing 0 for either throws
		// ArrayIndexOutOfBoundsException.
		MoreIconsConstants.savePackage(app(), appWidgetId, MoreIconsConstants.iconConfigArray[row - 1][col - 1], appInfo);
	}

	public static void idle() {
		// Runs every task already queued on the main looper, such as broadcast receivers and
		// posted work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires every scheduled alarm, runs what it started, and returns the alarms' intents. */
	public static List<Intent> fireAlarms() throws Exception {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		List<Intent> fired = new ArrayList<Intent>();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		// Loops until a pass leaves nothing scheduled, so alarms set by the work a fired alarm
		// started are delivered too.
		while (!alarms.isEmpty()) {
			// Iterates over a copy because cancel changes the scheduled list; cancelling before
			// send keeps the same alarm from being seen again in the next pass.
			for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms)) {
				PendingIntent operation = alarm.operation;
				alarmManager.cancel(operation);
				// The saved intent is recorded before sending so callers can check what each alarm
				// carried, e.g. the config activity's class and its widget id.
				fired.add(shadowOf(operation).getSavedIntent());
				operation.send();
				idle();
				runServices();
			}
			alarms = shadowOf(alarmManager).getScheduledAlarms();
		}
		return fired;
	}

	/** Runs each service started since the last call, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// getNextStartedService removes each intent it returns, so this drains the queue,
		// including services started by services run earlier in the loop.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Runs create and then onStartCommand with flags 0 and startId 1; the service is not
			// destroyed afterwards.
			Robolectric.buildService(c, intent).create().startCommand(0, 1);
			idle();
		}
	}

	public static View view(int appWidgetId) {
		return shadowOf(widgets()).getViewFor(appWidgetId);
	}

	/** Taps a slot's selector on the home screen, then lets the services and alarms run. */
	public static List<Intent> tap(int appWidgetId, int row, int col) throws Exception {
		View selector = view(appWidgetId).findViewById(RNew.iconSelectorArray[row - 1][col - 1]);
		// performClick returns false when the view has no click listener, which here means the
		// slot was drawn without a click action.
		if (!selector.performClick()) {
			throw new AssertionError("slot r" + row + "c" + col + " has no click");
		}
		idle();
		runServices();
		// Returns only the alarms' intents; activities the tap started stay queued on the shadow
		// application for the caller to read.
		return fireAlarms();
	}

	/** The centre pixel of the slot's icon as drawn on the widget. */
	public static int iconColor(int appWidgetId, int row, int col) {
		ImageView icon = (ImageView) view(appWidgetId).findViewById(RNew.iconArray[row - 1][col - 1]);
		return centre(((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	public static int centre(Bitmap bitmap) {
		// ORing in 0xff000000 forces full alpha, so a pixel of 0x80123456 compares equal to
		// 0xff123456 and only the colour is tested.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
	}

	/** The centre pixel of a drawable of the app. */
	public static int drawableColor(int drawableId) {
		return centre(MoreIconsConstants.loadBitmapFromDrawableId(app(), drawableId));
	}
}
