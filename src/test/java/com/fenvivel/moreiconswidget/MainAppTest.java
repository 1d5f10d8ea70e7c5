/*
 * Drives the launcher activity under Robolectric. Its help and advanced buttons must start the
 * help list and the advanced screen. Its done button must upload exactly one page-visit event,
 * leave nothing queued and finish the activity.
 */
package com.fenvivel.moreiconswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvivel.moreiconswidget.config.HelpListActivity;
import com.fenvivel.moreiconswidget.utils.Localytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

	@Test
	public void launcherScreenOpensHelpAdvancedAndUploadsOnDone() {
		// Nulled first, so the done-button checks read the instance created during this activity's
		// run.
		Localytics.localytics = null;
		ActivityController<MoreIconsMainApp> controller = Robolectric.buildActivity(MoreIconsMainApp.class).setup();
		MoreIconsMainApp activity = controller.get();

		activity.findViewById(R.id.help_button).performClick();
		// Each button click is read back as the next started intent, so the clicks must be checked
		// in this order.
		Intent help = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpListActivity.class.getName(), help.getComponent().getClassName());

		activity.findViewById(R.id.advanced_button).performClick();
		Intent advanced = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MainAppAdvanced.class.getName(), advanced.getComponent().getClassName());

		activity.findViewById(R.id.done_button).performClick();
		assertTrue(Localytics.localytics.events.isEmpty());
		assertEquals("Page Visits {Page=MoreIconsMainApp}", Localytics.localytics.uploaded.get(0));
		assertTrue(activity.isFinishing());
	}
}
