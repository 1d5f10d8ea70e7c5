/*
 * Robolectric tests for MainAppAdvanced. With one stored widget, the configure, preview and delete
 * buttons act on the widget selected in the spinner. With no stored widget they do nothing, and
 * only Done has an effect. Both tests use TestHost helpers to place widgets, store slots and fire
 * pending alarms.
 */
package com.fenvivel.moreiconswidget;

import static com.fenvivel.moreiconswidget.TestHost.app;
import static com.fenvivel.moreiconswidget.TestHost.centre;
import static com.fenvivel.moreiconswidget.TestHost.drawableColor;
import static com.fenvivel.moreiconswidget.TestHost.fireAlarms;
import static com.fenvivel.moreiconswidget.TestHost.place;
import static com.fenvivel.moreiconswidget.TestHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTest {

	@Test
	public void advancedScreenConfiguresDeletesAndPreviewsStoredWidgets() throws Exception {
		int id = place(FourByOne.class, R.layout.fourbyone);
		// Fires the alarms queued by placing the widget, so the fireAlarms call after the delete
		// returns only what the delete caused.
		fireAlarms();
		store(id, 1, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		MainAppAdvanced advanced = Robolectric.buildActivity(MainAppAdvanced.class).setup().get();
		Spinner widgets = (Spinner) advanced.findViewById(R.id.spinner_widgets);
		assertEquals(1, widgets.getCount());
		// The spinner's items are the stored widget ids themselves, not text labels.
		assertEquals(id, widgets.getSelectedItem());

		advanced.findViewById(R.id.configure_button).performClick();
		Intent configure = shadowOf(advanced).getNextStartedActivity();
		assertEquals(MoreIconsConfig.class.getName(), configure.getComponent().getClassName());
		assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		advanced.findViewById(R.id.preview_button).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview instanceof PreviewDialog);
		ImageView first = (ImageView) preview.findViewById(R.id.r1i1);
		ImageView last = (ImageView) preview.findViewById(R.id.r2i8);
		// Slot 1,1 holds the stored GPS toggle. r2i8 was never stored and shows the gear drawable,
		// which the preview gives to a slot with nothing in it.
		assertEquals(drawableColor(R.drawable.gps_toggle), centre(((BitmapDrawable) first.getDrawable()).getBitmap()));
		assertEquals(drawableColor(R.drawable.gear), centre(((BitmapDrawable) last.getDrawable()).getBitmap()));
		preview.findViewById(R.id.ok_button).performClick();

		advanced.findViewById(R.id.spinner_delete_button).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued work, so the delete has finished before the alarms and the database are
		// checked.
		TestHost.idle();
		List<Intent> fired = fireAlarms();
		assertEquals(FourByOne.class.getName(), fired.get(0).getComponent().getClassName());
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_DELETED, fired.get(0).getAction());
		SQLDatabase db = new SQLDatabase(app());
		// After the delete, no slot rows may remain for that widget id.
		assertTrue(db.selectAllItems(app(), id).isEmpty());
		db.closeDatabase();
	}

	@Test
	public void advancedButtonsDoNothingWithoutAStoredWidget() throws Exception {
		MainAppAdvanced advanced = Robolectric.buildActivity(MainAppAdvanced.class).setup().get();
		advanced.findViewById(R.id.configure_button).performClick();
		advanced.findViewById(R.id.preview_button).performClick();
		advanced.findViewById(R.id.spinner_delete_button).performClick();
		assertNull(shadowOf(advanced).getNextStartedActivity());
		// No dialog of any kind was shown, so the latest dialog is null.
		assertNull(ShadowDialog.getLatestDialog());
		advanced.findViewById(R.id.done_button).performClick();
		assertTrue(advanced.isFinishing());
	}
}
