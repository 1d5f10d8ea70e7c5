/*
 * Exercises the per-widget options screen, the colour picker, the herofix layout switch, the
 * licence lock on the analytics box and the help screens, all under Robolectric. Widgets are
 * placed through TestHost, and the options activity is built with the widget id as an extra. Every
 * check reads the shared "MoreIconsConfig" preferences, whose keys are MoreIconsConstants format
 * strings filled with a widget id. Some tests change the static UNLICENSED flag, so they reset it
 * before and after use.
 */
package com.fenvivel.moreiconswidget;

import static com.fenvivel.moreiconswidget.TestHost.app;
import static com.fenvivel.moreiconswidget.TestHost.drawableColor;
import static com.fenvivel.moreiconswidget.TestHost.fireAlarms;
import static com.fenvivel.moreiconswidget.TestHost.idle;
import static com.fenvivel.moreiconswidget.TestHost.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.config.ExpandableHelp;
import com.fenvivel.moreiconswidget.config.HelpListActivity;
import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.config.OptionsActivity;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.ColorPickerDialog;
import com.fenvivel.moreiconswidget.utils.Localytics;
import com.fenvivel.moreiconswidget.utils.XMLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * The widget id travels as EXTRA_APPWIDGET_ID. setup() runs create, start and resume, so the
	 * views are ready to click.
	 */
	static OptionsActivity options(int appWidgetId) {
		Intent intent = new Intent(app(), OptionsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
	}

	static SharedPreferences prefs() {
		// Opens the same preferences file in mode 0 (private), so tests can seed settings before a
		// screen opens and read what it stored.
		return app().getSharedPreferences("MoreIconsConfig", 0);
	}

	static int swatch(OptionsActivity options) {
		Button pick = (Button) options.findViewById(R.id.pickButton);
		// The swatch is the right-hand compound drawable (index 2 of left, top, right, bottom). It
		// is a PaintDrawable whose paint holds the colour shown.
		return ((PaintDrawable) pick.getCompoundDrawables()[2]).getPaint().getColor();
	}

	@Test
	public void checkBoxesShowAndStoreEachSettingAndTheWidgetFollows() throws Exception {
		// Cleared so the analytics box clicked below is enabled, because another test may leave
		// the flag set.
		Localytics.UNLICENSED = false;
		int id = place(OneByOne.class, R.layout.onebyone);
		fireAlarms();
		// Seeded before the screen opens, so the checkboxes must show stored state: vibrate is on
		// and hide-config keeps its default of off.
		prefs().edit().putBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, id), true).commit();
		OptionsActivity options = options(id);
		assertTrue(((CheckBox) options.findViewById(R.id.vibrate_checkbox)).isChecked());
		assertFalse(((CheckBox) options.findViewById(R.id.hideconfig_checkbox)).isChecked());

		int[] boxes = {R.id.vibrate_checkbox, R.id.hideconfig_checkbox, R.id.oldtoggle_checkbox, R.id.debug_checkbox, R.id.analytics_checkbox};
		// One click per box flips it. Vibrate goes from true to false and the other four go from
		// false to true. The analytics opt-out key carries no widget id.
		for (int box : boxes) {
			options.findViewById(box).performClick();
		}
		assertFalse(prefs().getBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, id), true));
		assertTrue(prefs().getBoolean(String.format(MoreIconsConstants.HIDE_CONFIG_ICON, id), false));
		assertTrue(prefs().getBoolean(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, id), false));
		assertTrue(prefs().getBoolean(String.format(MoreIconsConstants.DEBUG_MODE, id), false));
		assertTrue(prefs().getBoolean(MoreIconsConstants.ANALYTICS_OPTOUT, false));

		WidgetsTest.update(id);
		// Hide-config reaches the widget only through an update. After it, the icon at (2, 2) is
		// drawn in the invisible drawable's colour.
		assertEquals(drawableColor(R.drawable.invisible), TestHost.iconColor(id, 2, 2));

		// Label mode is stored as an int: 2 for the no-show option and 1 for show.
		options.findViewById(R.id.noshow_option).performClick();
		assertEquals(2, prefs().getInt(String.format(MoreIconsConstants.LABEL_MODE, id), 0));
		options.findViewById(R.id.show_option).performClick();
		assertEquals(1, prefs().getInt(String.format(MoreIconsConstants.LABEL_MODE, id), 0));

		options.findViewById(R.id.help_button).performClick();
		assertEquals(HelpListActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
		options.findViewById(R.id.done_button).performClick();
		assertTrue(options.isFinishing());
	}

	@Test
	public void colourPickerOpensOnTheStoredColourAndSavesThePickedIndex() throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		OptionsActivity options = options(id);
		// With no ICON_COLOR stored, the swatch is yellow, and saving the picker unchanged stores
		// index 1.
		assertEquals(Color.YELLOW, swatch(options));

		options.findViewById(R.id.pickButton).performClick();
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		GradientDrawable box = (GradientDrawable) picker.findViewById(R.id.color_box).getBackground();
		assertEquals(Color.YELLOW, box.getColor().getDefaultColor());
		picker.findViewById(R.id.color_save).performClick();
		assertEquals(1, prefs().getInt(String.format(MoreIconsConstants.ICON_COLOR, id), 0));

		options.findViewById(R.id.pickButton).performClick();
		picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		// Preset 5 stores index 5. The swatch in the still-open options screen updates without the
		// screen being reopened.
		picker.findViewById(R.id.preset_color_5).performClick();
		picker.findViewById(R.id.color_save).performClick();
		assertEquals(5, prefs().getInt(String.format(MoreIconsConstants.ICON_COLOR, id), 0));
		assertEquals(Color.rgb(0xFF, 0x8C, 0x00), swatch(options));

		options.findViewById(R.id.pickButton).performClick();
		picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.preset_color_4).performClick();
		// Cancel discards the preset 4 selection, so the stored index stays 5.
		picker.findViewById(R.id.color_cancel).performClick();
		assertEquals(5, prefs().getInt(String.format(MoreIconsConstants.ICON_COLOR, id), 0));
	}

	@Test
	public void eachPresetStoresItsIndexAndReopensOnItsColour() throws Exception {
		int id = place(OneByOne.class, R.layout.onebyone);
		// Button ids and stored indexes differ; for example, preset_color_2 stores 3 and
		// preset_color_6 stores 1. colours[i] is the swatch expected after presets[i] is saved.
		int[] presets = {R.id.preset_color_2, R.id.preset_color_4, R.id.preset_color_5, R.id.preset_color_6, R.id.preset_color_10};
		int[] indexes = {3, 2, 5, 1, 4};
		int[] colours = {Color.RED, Color.BLUE, Color.rgb(0xFF, 0x8C, 0x00), Color.YELLOW, Color.rgb(0x22, 0x8B, 0x22)};
		for (int i = 0; i < presets.length; i++) {
			OptionsActivity options = options(id);
			options.findViewById(R.id.pickButton).performClick();
			ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
			picker.findViewById(presets[i]).performClick();
			picker.findViewById(R.id.color_save).performClick();
			assertEquals(indexes[i], prefs().getInt(String.format(MoreIconsConstants.ICON_COLOR, id), 0));
			// A fresh options screen is built for the check, so the colour must come from the
			// stored index rather than the dialog's in-memory choice.
			assertEquals(colours[i], swatch(options(id)));
		}
	}

	@Test
	public void sprintHeroFixAsksThenSwitchesAndSettingsFollowTheLayoutCode() throws Exception {
		// The switch is tested on the two-by-one layout, whose settings it moves under layout code
		// 201.
		int id = place(TwoByOne.class, R.layout.twobyone);
		OptionsActivity options = options(id);
		options.findViewById(R.id.herofix_checkbox).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.hero_fix_string), shadowOf(ask).getMessage().toString());
		// Declining the confirmation leaves the global flag off. idle() lets posted work run
		// before the check.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(MoreIconsConstants.doSprintHeroFix(app()));

		options.findViewById(R.id.herofix_checkbox).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(MoreIconsConstants.doSprintHeroFix(app()));

		// After the switch, CONFIG_LAYOUT is 201 and the config icon is stored at (2, 4) under
		// 201. Options written afterwards use 201 as their key id, and getPreferences(id) still
		// resolves them.
		assertEquals(201, MoreIconsConstants.getPreferences(app(), id).get(MoreIconsConstants.CONFIG_LAYOUT));
		assertEquals(MoreIconsConstants.PACKAGE_CONFIG, ConfigTest.stored(201, 2, 4).packageName);
		options.findViewById(R.id.vibrate_checkbox).performClick();
		assertTrue(prefs().getBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, 201), false));
		assertFalse(prefs().contains(String.format(MoreIconsConstants.VIBRATE_MODE, id)));
		assertTrue((Boolean) MoreIconsConstants.getPreferences(app(), id).get(MoreIconsConstants.VIBRATE_MODE));

		// Switching back removes the keys under 201 and returns the config icon at (2, 4) to the
		// widget's own id.
		options.findViewById(R.id.herofix_checkbox).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(MoreIconsConstants.doSprintHeroFix(app()));
		assertFalse(prefs().contains(String.format(MoreIconsConstants.VIBRATE_MODE, 201)));
		assertEquals(MoreIconsConstants.PACKAGE_CONFIG, ConfigTest.stored(id, 2, 4).packageName);
	}

	@Test
	public void refusedLicenceLocksTheAnalyticsBox() throws Exception {
		Localytics.UNLICENSED = false;
		int id = place(OneByOne.class, R.layout.onebyone);
		// Opening the config screen runs the licence check, and the assertion below shows it sets
		// UNLICENSED in this environment.
		Robolectric.buildActivity(MoreIconsConfig.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		assertTrue(Localytics.UNLICENSED);
		OptionsActivity options = options(id);
		assertFalse(options.findViewById(R.id.analytics_checkbox).isEnabled());
		assertEquals("License could not be verified, analytics cannot be disabled",
				((TextView) options.findViewById(R.id.analytics_description)).getText().toString());
		// Reset so later tests start with the analytics box unlocked.
		Localytics.UNLICENSED = false;
	}

	@Test
	public void helpListOpensEachGuideAndDialog() throws Exception {
		HelpListActivity help = Robolectric.buildActivity(HelpListActivity.class).setup().get();
		// The first three help rows start ExpandableHelp with an XMLID extra naming each guide's
		// XML, and rows 3 to 5 open text dialogs instead.
		int[] guides = {R.xml.setup, R.xml.faq, R.xml.troubleshoot};
		for (int i = 0; i < guides.length; i++) {
			shadowOf(help.getListView()).performItemClick(i);
			Intent guide = shadowOf(help).getNextStartedActivity();
			assertEquals(guides[i], guide.getIntExtra("XMLID", 0));
			ExpandableHelp expandable = Robolectric.buildActivity(ExpandableHelp.class, guide).setup().get();
			ExpandableListView list = expandable.getExpandableListView();
			// Each guide must parse into at least two groups, and the first child of group 0 must
			// be a non-empty map.
			assertTrue(list.getExpandableListAdapter().getGroupCount() >= 2);
			list.expandGroup(0);
			assertFalse(((Map<?, ?>) list.getExpandableListAdapter().getChild(0, 0)).isEmpty());
		}
		int[] texts = {R.string.about_string, R.string.release_string, R.string.privacy};
		for (int i = 0; i < texts.length; i++) {
			shadowOf(help.getListView()).performItemClick(3 + i);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog's text is taken from the first ScrollView in the decor view's tree.
			TextView text = findText(dialog.getWindow().getDecorView());
			assertEquals(app().getString(texts[i]), text.getText().toString());
			dialog.dismiss();
		}
	}

	/**
	 * Depth-first search that returns the first child of the first ScrollView found, cast to
	 * TextView. It returns null when the tree holds no ScrollView.
	 */
	static TextView findText(android.view.View view) {
		if (view instanceof android.widget.ScrollView) {
			return (TextView) ((android.widget.ScrollView) view).getChildAt(0);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void questionsXmlKeepsItemsWithTitleAndTextInOrder() throws Exception {
		// readQuestionsXML keeps document order, so the first key is the first question, and maps
		// each title to its list of texts. An XML with no questions gives an empty map.
		Map<String, List<String>> faq = new XMLUtils().readQuestionsXML(app(), R.xml.faq);
		assertEquals("How do I change a slot later?", faq.keySet().iterator().next());
		assertEquals(3, faq.size());
		assertEquals(1, faq.get("Can I hide the gear?").size());
		assertTrue(new XMLUtils().readQuestionsXML(app(), R.xml.onebyone_provider).isEmpty());
	}
}
