/*
 * Lets the user name a backup and write the current widget's settings to a .zip file in the SD
 * card backup folder, while a spinner lists the backups already there. onCreate reads the widget
 * id from the launch extras and sets a canceled result before anything else. It then wires both
 * buttons and fills the spinner. An Export click validates the name and builds the target file. If
 * that file already exists, the write waits for an overwrite dialog. saveSettings then writes
 * through XMLUtils, clears the name box and refreshes the spinner. tempOutFile carries the target
 * file from onClick into the dialog's Yes handler.
 */
package com.fenvivel.moreiconswidget.importexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.Localytics;
import com.fenvivel.moreiconswidget.utils.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportActivity extends Activity implements View.OnClickListener {
	public static final AndLogger log = new AndLogger("MIW - ExportActivity").setLoggingEnabled(false);
	private int appWidgetId;
	private Spinner spinnerImport;
	private Button btnExport;
	private Button btnDone;
	private EditText editTextExportFilename;

	/**
	 * Target of the pending export: set in onClick, read by the overwrite dialog's Yes listener,
	 * and set back to null once that save is done.
	 */
	public File tempOutFile;

	Window window;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.i("# in onCreate");

		// set appWidgetId
		{
			Intent launchIntent = getIntent();
			Bundle extras = launchIntent.getExtras();

			// A missing extra falls back to INVALID_APPWIDGET_ID. The canceled result carrying the
			// id is set up front, so leaving without exporting reports RESULT_CANCELED. finish()
			// only schedules closing, so the layout below is still set up in every case.
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				log.i("appWidgetId is " + appWidgetId);
				Intent cancelResultValue = new Intent();
				cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_CANCELED, cancelResultValue);
				if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					finish();
				}
			}
			else {
				finish();
			}
		}
		setContentView(R.layout.export);

		editTextExportFilename = (EditText)findViewById(R.id.editText_exportFilename);

		btnExport = (Button)findViewById(R.id.backup_button);
		btnExport.setOnClickListener(this);

		btnDone = (Button)findViewById(R.id.done_button);
		btnDone.setOnClickListener(this);

		// load previously saved settings
		loadSaveSpinner();

		Localytics.tagPageView(this, "ExportActivity");
	}

	private void loadSaveSpinner() {
		log.i("# in loadSaveSpinner");
		List<String> fileList = new ArrayList<String>(); 

        // mkdir creates only the last path element, so it fails when the parent is missing. On
        // failure a toast is shown and the listing below is skipped because the folder still does
        // not exist.
        File dir = new File(MoreIconsConstants.SDCARD_FOLDER);
        if (!dir.exists()) {
        	if (dir.mkdir()) {
    			log.i("created directory /sdcard/MoreIconsBackup");
        	} else {
        		log.e("Error creating folder /sdcard/MoreIconsBackup");
                Toast.makeText(this, "Error, couldn't make directory on SD card", Toast.LENGTH_LONG).show();
        	}
        }

        if (dir.exists()) {
        	File[] files = dir.listFiles();
        	// listFiles returns null when the path cannot be listed. Both that and an empty folder
        	// show the "No backups" toast, and the spinner then gets an empty list.
        	if (files != null && files.length > 0) {
        		for (int i = 0; i < files.length; i++) {
        			File file = files[i];
        			if (file.isFile() && !file.isDirectory()) {

        				if (file.getName().endsWith(".xml")
        						|| file.getName().endsWith(".zip")) {
        					log.i("found backup file " + file.getName());

        					// The spinner shows the text before the first dot, so "home.v2.zip"
        					// appears as "home". "a.xml" and "a.zip" both add "a", giving two
        					// entries.
        					String[] nameParts = file.getName().split("\\.");
        					if (nameParts.length > 0
        							&& nameParts[0] != null
        							&& nameParts[0].trim().length() > 0) {
        						fileList.add(nameParts[0]);
        					}
        				}
        			}

        		}

        	} else {
        		log.i("No backup files present");
    			Toast.makeText(this, "No backups to load", Toast.LENGTH_SHORT).show();
        	}
        }

        spinnerImport = (Spinner)findViewById(R.id.spinner_import);
        // A new adapter is built on every call, so calling this again after a save replaces the
        // whole list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fileList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerImport.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == btnExport) {
				if (validateFields()) {
					String filename = editTextExportFilename.getText().toString();

					// ".zip" is always appended; the name has already passed validateFields, so
					// "my_backup" becomes SDCARD_FOLDER/my_backup.zip.
					String outFilename = filename + ".zip";
					File outFile = new File(MoreIconsConstants.SDCARD_FOLDER + "/" + outFilename);

					log.i("export outfile is going to be /sdcard/MoreIconsBackup/" + outFilename);

					tempOutFile = outFile;

					// When the file exists, the save is deferred to the dialog: Yes deletes the
					// file and then saves, while No leaves both the file and tempOutFile
					// unchanged.
					if (tempOutFile.exists()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("File Exists, Do you want to Overwrite?").setTitle("Warning!")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (tempOutFile.exists()) {
									tempOutFile.delete();
								}
								saveSettings(tempOutFile);
								tempOutFile = null;
								dialog.dismiss();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						saveSettings(tempOutFile);
					}
				}
			} else if (v == btnDone) {
				Localytics.upload(this);
				finish();
			}
		} catch (Exception e) {
			log.e("Error: There was a problem with the export", e);
		}
	}

	private void saveSettings(File outFile) {
		log.i("# in saveSettings");
		// for sprint hero fix we want to get the layout int
		int tmpAppWidgetId = appWidgetId;
		if (MoreIconsConstants.doSprintHeroFix(this)) {
			int layout = (Integer) MoreIconsConstants.getPreferences(this, appWidgetId).get(MoreIconsConstants.CONFIG_LAYOUT);
			log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " +appWidgetId);		
			tmpAppWidgetId = layout;
		}

		XMLUtils xu = new XMLUtils();
		xu.saveSettings(this, tmpAppWidgetId, outFile);

		log.i("Backup saved for appWidgetId " +appWidgetId + " to file " + outFile.getName());
		Toast.makeText(this, "Backup Saved!", Toast.LENGTH_LONG).show();
		// Clearing the box and reloading the spinner makes the new backup's name show up in the
		// list right away.
		editTextExportFilename.setText("");
		loadSaveSpinner();

		Localytics.tagEvent(this, Localytics.BACKEDUP);	
	}

	private boolean validateFields() {
		log.i("# in validateFields");
		boolean valid = true;

		String filename = editTextExportFilename.getText().toString();
		if (!MoreIconsConstants.isNullOrEmpty(filename)) {
			// One or more ASCII letters, digits, hyphens or underscores: "my-backup_1" passes,
			// while "my backup" or "a.b" fail. Because dots are rejected, the name never gains a
			// second extension.
			Pattern p = Pattern.compile("^[a-zA-Z0-9-_]+$");
			Matcher m = p.matcher(filename);
			if (!m.matches()) {
				log.i("bad filename " + filename);
				showDialog("Error", "Ok", "Please only use a-z, 0-9, - and _");
				valid = false;
			}
		} else {
			valid = false;
			showDialog("Error", "Ok", "Please enter a filename in the box");
		}

		return valid;
	}

	/**
	 * Shows the text inside a ScrollView so long messages can scroll. The single button has no
	 * listener and only closes the dialog.
	 */
	private void showDialog(String title, String button, String text) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		TextView tv = new TextView(this);
		tv.setPadding(5, 5, 5, 5);
		tv.setVerticalScrollBarEnabled(true);
		tv.setTextSize(14);
		tv.setText(text);

		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		dialogBuilder.setView(sv);

		dialogBuilder.setNegativeButton(button, null);
		dialogBuilder.create();
		dialogBuilder.show();
	}
}
