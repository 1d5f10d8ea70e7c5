/*
 * Robolectric tests of backup and restore. ExportActivity writes zip backups into the SD card
 * folder, saving the config keeps a rolling set of Recent-<id>.zip files in the data folder, and
 * RestoreTab lists either folder and can preview, restore or delete a backup. The static helpers
 * drive these screens the way a user would, while ConfigTest and TestHost supply widget setup and
 * database reads. Setup and teardown empty both folders, so every test starts with no backups.
 */
package com.fenvivel.moreiconswidget;

import static com.fenvivel.moreiconswidget.TestHost.app;
import static com.fenvivel.moreiconswidget.TestHost.centre;
import static com.fenvivel.moreiconswidget.TestHost.drawableColor;
import static com.fenvivel.moreiconswidget.TestHost.idle;
import static com.fenvivel.moreiconswidget.TestHost.place;
import static com.fenvivel.moreiconswidget.TestHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.importexport.ExportActivity;
import com.fenvivel.moreiconswidget.importexport.RestoreActivity;
import com.fenvivel.moreiconswidget.importexport.RestoreTab;
import com.fenvivel.moreiconswidget.rowitem.ItemText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * These are the same folder constants the code under test writes to, so the tests can inspect
	 * the files directly.
	 */
	static final File SDCARD = new File(MoreIconsConstants.SDCARD_FOLDER);
	static final File RECENT = new File(MoreIconsConstants.DATA_FOLDER);

	/** The device's storage folders, which the host provides. */
	@Before
	public void storage() {
		clean();
		// Only the parent folders are made. The backup folders themselves must be created by the
		// code under test, except in the tests that write files there first.
		SDCARD.getParentFile().mkdirs();
		RECENT.getParentFile().mkdirs();
	}

	@After
	public void clean() {
		// Files are deleted first, because File.delete does nothing to a folder that still has
		// entries.
		for (File dir : new File[] {SDCARD, RECENT}) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) f.delete();
			}
			dir.delete();
		}
	}

	/** A widget holding an application, a direct dial and a toggle. */
	static int filledWidget() {
		int id = place(OneByOne.class, R.layout.onebyone);
		// The application slot stores its launch intent URI as the activity name. Together the
		// three slots give the backup an application, a contact with a number, and a toggle to
		// carry.
		AppInfo app = WidgetsTest.slot(MoreIconsConstants.PACKAGE_APPLICATION,
				new Intent(Intent.ACTION_MAIN).setClassName("com.example.notes", "com.example.notes.Main").toURI());
		app.title = "Notes";
		store(id, 1, 1, app);
		AppInfo dial = WidgetsTest.slot(MoreIconsConstants.PACKAGE_DIRECTDIAL, "content://com.android.contacts/data/3");
		dial.title = "Ann";
		dial.phoneNumber = "5551234";
		store(id, 1, 2, dial);
		store(id, 2, 1, new AppInfo(MoreIconsConstants.PACKAGE_GPS));
		return id;
	}

	/**
	 * Opens ExportActivity for one widget, passing the widget id the same way the config menu
	 * does.
	 */
	static ExportActivity export(int appWidgetId) {
		return Robolectric.buildActivity(ExportActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
	}

	/**
	 * idle lets the write, and any dialog it raises, happen before the caller looks.
	 */
	static void backup(ExportActivity export, String name) {
		((EditText) export.findViewById(R.id.editText_exportFilename)).setText(name);
		export.findViewById(R.id.backup_button).performClick();
		idle();
	}

	/**
	 * Opens a RestoreTab directly, with the same two extras that RestoreActivity puts on each
	 * tab's intent.
	 */
	static RestoreTab tab(File folder, int appWidgetId) {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
				.putExtra(RestoreActivity.FOLDER_ID, folder.getPath());
		return Robolectric.buildActivity(RestoreTab.class, intent).setup().get();
	}

	/** Taps a backup in the list and picks an option. */
	static void option(RestoreTab tab, int row, String label) {
		// The tap opens an options dialog whose rows are AddAdapter items. The row is matched by
		// label, so option order does not matter, and an unknown label fails the test.
		shadowOf(tab.getListView()).performItemClick(row);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = options.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((AddAdapter.ListItem) adapter.getItem(i)).text.equals(label)) {
				shadowOf(options).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(label);
	}

	/**
	 * Taps the positive button of the newest dialog, which is how overwrite, restore and delete
	 * are each confirmed.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String dialogText() {
		return OptionsTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString();
	}

	@Test
	public void backupWritesANamedZipAndAsksBeforeOverwriting() throws Exception {
		int id = filledWidget();
		ExportActivity export = export(id);
		backup(export, "home-1");
		File zip = new File(SDCARD, "home-1.zip");
		assertTrue(zip.exists());
		List<String> entries = new ArrayList<String>();
		ZipFile file = new ZipFile(zip);
		for (ZipEntry e : java.util.Collections.list(file.entries())) entries.add(e.getName());
		file.close();
		// Each slot image is stored under its config name with the %s and %d left as they are, so
		// the r1c1 entry shows the application slot's icon was written.
		assertTrue(entries.contains("xmldata.xml"));
		assertTrue(entries.contains("moreicons_r1c1_%s-%d.bmp"));
		// The export screen lists the new backup by its name, without the .zip extension.
		assertEquals("home-1", ((Spinner) export.findViewById(R.id.spinner_import)).getItemAtPosition(0));

		long size = zip.length();
		// The timestamp is moved back so that an overwrite shows up as a later time. The second
		// backup under the same name must change nothing until it is confirmed.
		zip.setLastModified(1000);
		backup(export, "home-1");
		assertEquals(1000, zip.lastModified());
		confirm();
		assertTrue(zip.lastModified() > 1000);
		// Writing the same widget again produces a file of the same length.
		assertEquals(size, zip.length());

		export.findViewById(R.id.done_button).performClick();
		assertTrue(export.isFinishing());
	}

	@Test
	public void backupNamesOtherThanLettersDigitsDashAndUnderscoreAreRefused() throws Exception {
		ExportActivity export = export(filledWidget());
		String[] bad = {"my backup", "a.b", "../x", ""};
		for (String name : bad) {
			backup(export, name);
			assertTrue(dialogText().startsWith("Please"));
			ShadowDialog.getLatestDialog().dismiss();
		}
		// For list() to return an array, the folder must exist after the refused attempts. An
		// empty array shows that nothing was written.
		assertEquals(0, SDCARD.list().length);
		backup(export, "Ok_name-2");
		assertTrue(new File(SDCARD, "Ok_name-2.zip").exists());
	}

	@Test
	public void savingTheConfigKeepsTheTwentyNewestRecentBackups() throws Exception {
		int id = filledWidget();
		RECENT.mkdir();
		// Creates twenty-two backups whose timestamps rise with i, so Recent-1000 is the oldest
		// and Recent-1021 the newest.
		for (int i = 0; i < 22; i++) {
			File old = new File(RECENT, "Recent-" + (1000 + i) + ".zip");
			new FileOutputStream(old).close();
			old.setLastModified(100000L * (i + 1));
		}
		MoreIconsConfig config = ConfigTest.open(id);
		config.findViewById(R.id.save_button).performClick();
		// Saving adds Recent-<id>, making 23 files. Pruning keeps the 20 newest, so 1000 to 1002
		// are removed and 1003 stays.
		assertEquals(20, RECENT.list().length);
		assertTrue(new File(RECENT, "Recent-" + id + ".zip").exists());
		assertFalse(new File(RECENT, "Recent-1000.zip").exists());
		assertFalse(new File(RECENT, "Recent-1002.zip").exists());
		assertTrue(new File(RECENT, "Recent-1003.zip").exists());
	}

	@Test
	public void restoreScreenListsBackupsOfBothFoldersInTabs() throws Exception {
		int id = filledWidget();
		backup(export(id), "home");
		// A non-backup file in the folder must not appear in the list.
		new FileOutputStream(new File(SDCARD, "notes.txt")).close();
		RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		String[] labels = {"SD Card", "Recents"};
		String[] folders = {SDCARD.getPath(), RECENT.getPath()};
		for (int i = 0; i < 2; i++) {
			// The tabs are looked up by their tags tab_test1 and tab_test2.
			TabHost.TabSpec spec = shadowOf(restore.getTabHost()).getSpecByTag("tab_test" + (i + 1));
			ShadowTabHost.ShadowTabSpec tab = Shadow.extract(spec);
			assertEquals(labels[i], tab.getIndicatorLabel());
			assertEquals(folders[i], tab.getContentAsIntent().getStringExtra(RestoreActivity.FOLDER_ID));
			assertEquals(id, tab.getContentAsIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		// Saving writes Recent-<id>.zip, which the Recents tab then lists by name.
		ConfigTest.open(id).findViewById(R.id.save_button).performClick();
		assertEquals("Recent-" + id, ((ItemText) tab(RECENT, id).getListAdapter().getItem(0)).title);

		RestoreTab sd = tab(SDCARD, id);
		assertEquals(1, sd.getListAdapter().getCount());
		ItemText row = (ItemText) sd.getListAdapter().getItem(0);
		assertEquals("home", row.title);
		// Binds row 0 by hand to check that the visible row shows the title and a non-empty date.
		android.view.View view = sd.getListAdapter().getView(0, null, sd.getListView());
		assertEquals("home", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertFalse(((TextView) view.findViewById(R.id.date)).getText().toString().isEmpty());
	}

	@Test
	public void previewAndRestoreABackupKeepIconsTitlesAndNumbers() throws Exception {
		int from = filledWidget();
		backup(export(from), "home");
		// The backup is restored into a second, empty widget, so every value read back must have
		// come from the backup.
		int to = place(OneByOne.class, R.layout.onebyone);
		RestoreTab sd = tab(SDCARD, to);

		option(sd, 0, "Preview");
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview instanceof PreviewDialog);
		ImageView first = (ImageView) preview.findViewById(R.id.r1i1);
		assertNotNull(first.getDrawable());
		preview.dismiss();

		option(sd, 0, "Restore Now");
		confirm();
		AppInfo app = ConfigTest.stored(to, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_APPLICATION, app.packageName);
		assertEquals("Notes", app.title);
		// com.example.notes is not installed in this test, and the restored icon matches the
		// default application icon.
		assertEquals(drawableColor(R.drawable.sym_def_app_icon), centre(((BitmapDrawable) app.icon).getBitmap()));
		AppInfo dial = ConfigTest.stored(to, 1, 2);
		assertEquals("5551234", dial.phoneNumber);
		assertEquals("Ann", dial.title);
		assertEquals(MoreIconsConstants.PACKAGE_GPS, ConfigTest.stored(to, 2, 1).packageName);
	}

	@Test
	public void legacyXmlBackupRestores() throws Exception {
		SDCARD.mkdir();
		FileOutputStream out = new FileOutputStream(new File(SDCARD, "old.xml"));
		// An older backup in plain XML. Each Icon names its slot by configName, in an order that
		// differs from the slots, and the direct dial's number is kept in the extra element.
		out.write(("<?xml version='1.0' encoding='UTF-8'?><Icons><Icon><configName>moreicons_r1c2_%s-%d</configName>"
				+ "<packageName>com.fenvivel.moreiconswidget.WIFI_TOGGLE</packageName><activityName></activityName>"
				+ "<title>Wifi Toggle</title></Icon><Icon><configName>moreicons_r1c1_%s-%d</configName>"
				+ "<packageName>com.fenvivel.moreiconswidget.DIRECTDIAL</packageName>"
				+ "<activityName>content://com.android.contacts/data/3</activityName><extra>5551234</extra>"
				+ "<title>Ann</title></Icon></Icons>").getBytes("UTF-8"));
		out.close();
		int to = place(OneByOne.class, R.layout.onebyone);
		RestoreTab sd = tab(SDCARD, to);
		// An .xml backup is listed by its name without the extension, just as a zip is.
		assertEquals("old", ((ItemText) sd.getListAdapter().getItem(0)).title);
		option(sd, 0, "Restore Now");
		confirm();
		assertEquals(MoreIconsConstants.PACKAGE_WIFI, ConfigTest.stored(to, 1, 2).packageName);
		assertEquals("Wifi Toggle", ConfigTest.stored(to, 1, 2).title);
		AppInfo dial = ConfigTest.stored(to, 1, 1);
		assertEquals(MoreIconsConstants.PACKAGE_DIRECTDIAL, dial.packageName);
		assertEquals("Ann", dial.title);
		assertEquals("5551234", dial.phoneNumber);
	}

	@Test
	public void deletingASaveAsksThenRemovesItAndRefreshes() throws Exception {
		int id = filledWidget();
		backup(export(id), "one");
		backup(export(id), "two");
		RestoreTab sd = tab(SDCARD, id);
		assertEquals(2, sd.getListAdapter().getCount());
		// The file name is taken from whichever backup is row 0, because the order of rows is not
		// asserted.
		String name = ((ItemText) sd.getListAdapter().getItem(0)).filename;
		option(sd, 0, "Delete Save");
		assertEquals(app().getString(R.string.delete_save_string), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();
		assertFalse(new File(SDCARD, name).exists());
		// The open tab refreshes its own list after the delete, without being reopened.
		assertEquals(1, sd.getListAdapter().getCount());
	}

	@Test
	public void restoreTabMenuGoesBackOrShowsHelp() throws Exception {
		int id = filledWidget();
		RestoreTab sd = tab(SDCARD, id);
		// Help, menu id 2, is checked before back, id 1, because back finishes the tab.
		shadowOf(sd).clickMenuItem(2);
		assertEquals(app().getString(R.string.restore_help), dialogText());
		shadowOf(sd).clickMenuItem(1);
		assertTrue(sd.isFinishing());
	}
}
