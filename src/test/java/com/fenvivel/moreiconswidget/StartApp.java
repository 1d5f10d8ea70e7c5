/*
 * Boots the app in a Robolectric sandbox and writes what it shows to standard output instead of
 * asserting anything. It registers a WimaxManager under the "wimax" service name, then resolves
 * and starts the package's launcher activity and walks its visible text views. After that it
 * reuses WidgetsTest.SIZES, TestHost.place and WidgetsTest.update to place and redraw each widget
 * size, and reads each widget's slots back from SQLDatabase.
 */
package com.fenvivel.moreiconswidget;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.global.RNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Map;

import wimax.WimaxManager;

/**
 * The host's part of starting the app under Robolectric: launches the manifest's launcher
 * activity and prints what its screen shows, then places one widget of each size and prints the
 * slots it drew. Run by the README's start command, not by the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The device's "wimax" service, which this host lacks, for the 4G toggle.
		ShadowContextImpl base = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
		// Set before the activity starts or any widget redraws, so every lookup of that service
		// name during the run finds this instance.
		base.setSystemService("wimax", new WimaxManager(context));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first activity answering MAIN with the LAUNCHER category inside this package;
		// an empty result throws IndexOutOfBoundsException here.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass =
				(Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		// setup() drives the activity through create, start, post-create, resume and visible, so
		// the content view is laid out before it is printed.
		Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
		System.out.println("Started " + activityClass.getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

		// The home screen's part: one widget of each size, drawn as the host draws it.
		for (Object[] size : WidgetsTest.SIZES) {
			@SuppressWarnings("unchecked")
			int id = TestHost.place((Class<? extends AppWidgetProvider>) size[0], (Integer) size[1]);
			WidgetsTest.update(id);
			System.out.println(((Class<?>) size[0]).getSimpleName() + " widget " + id + ":");
			// Slots are read back from the database, keyed by the iconConfigArray names, not from
			// the drawn views; the database is closed before the next size opens a new one.
			SQLDatabase db = new SQLDatabase(context);
			Map<String, AppInfo> slots = db.selectAllItems(context, id);
			db.closeDatabase();
			// Two rows of size[3] slots each. A slot with no row prints as [empty]; otherwise it
			// prints the text after the last dot of its package name, so a.b.GPS prints as GPS and
			// a name with no dot prints whole, plus ", tap" when its selector has a click
			// listener.
			for (int row = 0; row < 2; row++) {
				StringBuilder line = new StringBuilder("  ");
				for (int col = 0; col < (Integer) size[3]; col++) {
					AppInfo slot = slots.get(MoreIconsConstants.iconConfigArray[row][col]);
					View selector = TestHost.view(id).findViewById(RNew.iconSelectorArray[row][col]);
					line.append(slot == null ? "[empty]" : "[" + slot.packageName.substring(slot.packageName.lastIndexOf('.') + 1)
							+ (selector.hasOnClickListeners() ? ", tap" : "") + "]");
				}
				System.out.println(line);
			}
		}
	}

	/**
	 * Prints every visible TextView in depth-first order; an invisible or gone view hides its
	 * whole subtree, and the indent is passed on unchanged so all lines align.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
