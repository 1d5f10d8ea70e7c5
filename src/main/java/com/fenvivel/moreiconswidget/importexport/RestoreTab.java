/*
 * Lists the .xml and .zip backups in a folder passed in the launch extras and lets the user
 * preview, restore or delete one for the widget id also passed in. A row tap stores its position
 * on the shared AddAdapter, and the options dialog's onClick reads it back to find the chosen
 * ItemText. Preview and restore both go through readAppInfoFromBackup, which turns a backup into
 * AppInfo entries keyed by config name. Restore then hands each entry to savePackage under the
 * widget id. The confirmation dialogs keep the pending item or file in tempItemText or tempFile
 * until their Yes button runs.
 */
package com.fenvivel.moreiconswidget.importexport;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.AddAdapter;
import com.fenvivel.moreiconswidget.PreviewDialog;
import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.ConfigInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.rowitem.ItemText;
import com.fenvivel.moreiconswidget.rowitem.ItemTextListAdapter;
import com.fenvivel.moreiconswidget.utils.Localytics;
import com.fenvivel.moreiconswidget.utils.XMLUtils;
import com.fenvivel.moreiconswidget.utils.ZipHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *	Displays a list of backup files from the backup folder that the user can 
 *	choose to restore.
 */
public class RestoreTab extends ListActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	public static final AndLogger log = new AndLogger("MIW - RestoreTab").setLoggingEnabled(false);
	/**
	 * Holds the four options shown in every options dialog; its position field carries the tapped
	 * row from onItemClick to onClick, because the dialog callback only reports which option was
	 * picked.
	 */
	private AddAdapter addAdapter;
	private int appWidgetId;
	/**
	 * Path of the backup folder, read from the RestoreActivity.FOLDER_ID extra; file paths
	 * elsewhere are built as this folder plus "/" plus the file name.
	 */
	private String folderName;
	/**
	 * Rebuilt on every refreshFiles, so row positions in it always match what the list currently
	 * shows.
	 */
	private ItemTextListAdapter itla;
	/**
	 * Set by doDelete and read by the Yes listener, since the anonymous listener cannot take the
	 * item as an argument; both buttons set it back to null.
	 */
	private ItemText tempItemText;
	/**
	 * Set by doRestore just before the warning dialog and read, then cleared, by its Yes listener.
	 */
	private File tempFile;
	Window window;
	
	/**
	 * The values 0 to 3 match the order the items are added in onCreate, so the clicked position
	 * the dialog passes to onClick can be compared directly with these ids.
	 */
	public static final int CANCEL_ID = 0;
	public static final int PREVIEW_ID = 1;
	public static final int RESTORE_ID = 2;
	public static final int DELETE_ID = 3;
	/**
	 * Menu ids reuse the values 1 and 2, which does not clash because they are only checked in
	 * onOptionsItemSelected, never in onClick.
	 */
	public static final int MENU_RETURN_ID = 1;
	public static final int MENU_HELP_ID = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		log.i("# in onCreate");
		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		if (extras != null) {
			// A missing id and an explicit invalid id both read as INVALID_APPWIDGET_ID and are
			// handled alike.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			log.i("appWidgetId " + appWidgetId);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
			folderName = extras.getString(RestoreActivity.FOLDER_ID);
			if (MoreIconsConstants.isNullOrEmpty(folderName)) {
				log.i("folderName is empty");
				finish();
			} else {
				log.i("folderName is " + folderName);
			}
		}
		else {
			finish();
		}	
		
		// requestWindowFeature has to run before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.restore_tab);
		ListView v = getListView();	
		v.setOnItemClickListener(this);
			
		// Added in the same order as the ids 0 to 3, so a dialog position equals the id of the
		// option shown there.
		addAdapter = new AddAdapter(this); 
		addAdapter.addMenuItem("Do Nothing", R.drawable.ic_menu_revert, CANCEL_ID);
		addAdapter.addMenuItem("Preview", R.drawable.sym_def_app_icon, PREVIEW_ID);
		addAdapter.addMenuItem("Restore Now", R.drawable.ic_launcher_settings, RESTORE_ID);
		addAdapter.addMenuItem("Delete Save", R.drawable.ic_menu_delete, DELETE_ID);
		
		refreshFiles();
	}
	
	/**
	 * Populates the list display of all the backup files for this
	 * widget
	 */
	private void refreshFiles() {
		log.i("# in refreshFiles");
		// Only direct children are listed; subfolders are not searched.
		File folder = new File(folderName);
		if (folder.exists() && folder.isDirectory()) {
			itla = new ItemTextListAdapter(this);
			File[] listFiles = folder.listFiles(); 
		    for (int i = 0; i < listFiles.length; i++) {
		      File f = listFiles[i];
		      // Keeps regular files with an .xml or .zip suffix; anything else in the folder is
		      // ignored.
		      if (f.isFile() && (f.getName().endsWith(".xml") || f.getName().endsWith(".zip"))) {
		    	  Date lastModified = new Date(f.lastModified());
		    	  String filename = f.getName();
		    	  log.i("Found file " + filename);
		    	  // The title is the text before the first dot, so "home.old.zip" is listed as
		    	  // "home".
		    	  String title =  filename.split("\\.")[0];
			      // The timestamp is formatted with DateFormat.getInstance(), a short date and
			      // time style in the default locale.
			      ItemText it = new ItemText(folderName, filename, title, DateFormat.getInstance().format(lastModified));
			      itla.addItem(it);
		      }
		    }
		    // Replacing the adapter is what makes a deleted file disappear after doDelete calls
		    // this again; if the folder is missing, the previous adapter stays in place.
		    setListAdapter(itla);
		} else {
			log.i("Error: No folder " + folderName);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		addAdapter.position = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Restore Options");
		// Passing this activity as the listener routes the picked option to onClick below.
		builder.setAdapter(addAdapter, this);
		builder.setInverseBackgroundForced(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		int position = addAdapter.position;
		ItemText it = (ItemText) itla.getItem(position);
		if (it != null) {
			// CANCEL_ID reaches the default branch and does nothing; picking a list item closes
			// the dialog either way.
			switch(which) {
			case PREVIEW_ID:
				showPreview(it);
				break;
			case RESTORE_ID:
				doRestore(it);
				break;
			case DELETE_ID:
				doDelete(it);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Go get the xml to preview from either the xml or zip file and
	 * show the preview dialog
	 * @param itemText information about the file selected in the list
	 */
	private void showPreview(ItemText itemText) {
		log.i("# in showPreview");
		String folder = itemText.folder;
		String filename = itemText.filename;
		// The same folder plus "/" plus name path is used by doRestore and doDelete.
		File outFile = new File(folder + "/" + filename);
		if (outFile.exists() && outFile.isFile()) {
			// A null result means the suffix was neither .zip nor .xml or no list could be read.
			Map<String, AppInfo> previewMap = readAppInfoFromBackup(outFile);
			if (previewMap == null) {
				log.e("Error, previewMap is null");
			}
			else {
				PreviewDialog pd = new PreviewDialog(this, previewMap);
				pd.setTitle("Widget Preview");
				pd.show();
			}
		}
		else {
			log.i("File " + outFile.getName() + " doesn't exist");
		}
	}

	/**
	 * Given a backup file, process it and extract information about
	 * each icon to setup and save in an AppInfo object.  The map
	 * returned is keyed by the config name of each icon
	 * @param outFile Backup file to process
	 * @return map of AppInfo information, null if problems occurred
	 */
	private Map<String, AppInfo> readAppInfoFromBackup(File outFile) {
		log.i("# in readAppInfoFromBackup");
		// read the xml data and load it
		// check to see if file is zip or not
		List<ConfigInfo> configInfoList = null;
		// The suffix decides the parse path: a zip gives config data from its "xmldata.xml" entry
		// plus its bitmaps, and a plain xml gives config data only.
		if (outFile == null) {
			log.e("Error outFile is null");
			return null;
		} else if (outFile.getName().endsWith(".zip")) {
			log.i("Going to process zip file " + outFile.getName());
			ZipHandler zh = new ZipHandler();
			configInfoList = zh.readXml(outFile, "xmldata.xml");
			Map<String, Bitmap> bitmapMap = zh.readBitmaps(outFile);
			for(ConfigInfo ci : configInfoList) {
				if (!MoreIconsConstants.isNullOrEmpty(ci.iconFilename)) {
					log.i("going to look for icon filename " + ci.iconFilename);
					// A bitmap is attached only when its key in the zip equals the entry's
					// iconFilename exactly; unmatched entries keep a null icon.
					if (bitmapMap.containsKey(ci.iconFilename)) {
						Bitmap b = bitmapMap.get(ci.iconFilename);
						ci.icon = b;
						log.i("found icon");
					}
				}
			}
		} else if (outFile.getName().endsWith(".xml")) {
			log.i("Going to process xml file " + outFile.getName());
			try {
				InputStream inputStream = new FileInputStream(outFile);
				XMLUtils xu = new XMLUtils();
				configInfoList = xu.parseXml(inputStream);
				inputStream.close();
			} catch (IOException ioe) {
				log.e("Error: Problem processing xml file", ioe);
			}
		}
		// Any other suffix, or an xml read that failed with an IOException, leaves the list null,
		// and the method returns null.
		if (configInfoList != null) {
			Map<String, AppInfo> appInfoMap = new HashMap<String, AppInfo>();
			// loop through list and import stuff
			AppInfo ai = null;
			for(Iterator<ConfigInfo> iter = configInfoList.iterator(); iter.hasNext();) {
				ConfigInfo configInfo = iter.next();
				// Entries with an empty config name or a null package name are skipped entirely
				// and never reach the map.
				if (!MoreIconsConstants.isNullOrEmpty(configInfo.configName) && configInfo.packageName != null) {

					log.i("Going to create AppInfo from configInfo");
					ai = new AppInfo();
					ai.packageName = configInfo.packageName;
					ai.activityName = configInfo.activityName;
					log.i("packageName is " + ai.packageName + " - activityName is " + ai.activityName);
					// The free-form extra field is carried over as the phone number.
					if (!MoreIconsConstants.isNullOrEmpty(configInfo.extra)) {
						log.i("phone number is " + configInfo.extra);
						ai.phoneNumber = configInfo.extra;
					}
					if (!MoreIconsConstants.isNullOrEmpty(configInfo.title)) {
						log.i("title is " + configInfo.title);
						ai.title = configInfo.title;
					} else {
						// Without a stored title, ai is replaced by the AppInfo that loadAppInfo
						// builds from the package and activity names.
						ai = MoreIconsConstants.loadAppInfo(this, ai.packageName, ai.activityName);
					}

					// special icons for the settings entry and the built-in toggles
					String packageName = ai.packageName;
					// The settings entry gets the gear drawable, and each toggle package gets a
					// drawable from getToggleIconId with the same -1 and true arguments; these
					// built-in icons take precedence over any bitmap in the backup.
					if (packageName.compareTo(MoreIconsConstants.PACKAGE_CONFIG) == 0) {
						ai.icon = getResources().getDrawable(R.drawable.gear);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BATTERY) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_BATTERY, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_GPS) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_GPS, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BRIGHTNESS) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_BRIGHTNESS, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_AUTOROTATE) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_AUTOROTATE, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BLUETOOTH) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_BLUETOOTH, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_WIMAX) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_WIMAX, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_WIFI) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_WIFI, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_VIBRATE) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_VIBRATE, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_SILENT) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_SILENT, true);
						ai.icon = getResources().getDrawable(iconId);
					} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_AIRPLANE) == 0) {
						int iconId = MoreIconsConstants.getToggleIconId(this, -1, MoreIconsConstants.PACKAGE_AIRPLANE, true);
						ai.icon = getResources().getDrawable(iconId);
					}

					// A bitmap from the backup is wrapped only when no built-in icon was assigned
					// above. An entry with neither takes its icon from what loadAppInfo builds from
					// its package and activity names, and keeps its restored title and number; one
					// that loadAppInfo cannot build is left out.
					if (configInfo.icon != null && ai.icon == null) {
						log.i("icon was present");
						ai.icon = new BitmapDrawable(configInfo.icon);
					} else if (ai.icon == null) {
						log.i("icon was not present, going to load from loadAppInfo");
						AppInfo loaded = MoreIconsConstants.loadAppInfo(this, ai.packageName, ai.activityName);
						if (loaded == null) {
							ai = null;
						} else {
							ai.icon = loaded.icon;
						}
					}

					// A null ai is still stored under its config name, and loadSettings skips it.
					// If two entries share a config name, the later one overwrites the earlier.
					appInfoMap.put(configInfo.configName, ai);
				}
			}
			return appInfoMap;
		} else {
			log.i("Error: No list was read in from the backup files");
			return null;
		}
	}

	/**
	 * Deletes the save at the specified itemText after the user has
	 * confirmed it.  If no save was found, an error is logged
	 * @param itemText information about the save to delete.
	 */
	private void doDelete(ItemText itemText) {
		log.i("# in doDelete");
        // The item is kept in a field because the Yes listener below runs later and reads it from
        // there.
        tempItemText = itemText;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog can only close through Yes or No, and both of those clear
        // tempItemText.
        builder.setMessage(R.string.delete_save_string)
        .setTitle("Important!").setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	File outFile = new File(tempItemText.folder + "/" + tempItemText.filename);
            	if (outFile.exists() && outFile.isFile()) {
            		// Only a successful delete refreshes the list and shows the toast; a failed
            		// delete is only logged.
            		if (outFile.delete()) {
            			log.i("File " + outFile.getName() + " was deleted");
            			refreshFiles();
						Toast.makeText(RestoreTab.this, "File deleted!", Toast.LENGTH_SHORT).show();
            		} else {
            			log.e("Error: THere was a problem deleting file " + outFile.getName());
            		}
            	} else {
            		log.e("Error: file " + outFile.getName() + " does not exist");
            	}
            	tempItemText = null;
            	dialog.dismiss();
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	tempItemText = null;
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
       alert.show();
	}

	private void doRestore(ItemText itemText) {
		log.i("# in doRestore");
		String folder = itemText.folder;
		String filename = itemText.filename;
		File outFile = new File(folder + "/" + filename);
		// The warning dialog is shown only for an existing regular file; otherwise the tap is just
		// logged.
		if (outFile.exists() && outFile.isFile()) {
			tempFile = outFile;
			if (tempFile.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so nothing is written unless Yes is pressed.
				builder.setMessage("This will Overwrite your current icons, Proceed?")
						.setTitle("Warning!").setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										loadSettings(tempFile);
										tempFile = null;
										dialog.dismiss();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			log.i("outFile " + outFile.getName() + " does not exist");
		}
	}

	private void loadSettings(File outFile) {
		log.i("# in loadSettings");
		// Reuses the same reader as the preview, so a restore writes exactly the entries the
		// preview would show.
		Map<String, AppInfo> loadMap = readAppInfoFromBackup(outFile);
		if (loadMap == null) {
			log.e("Error, loadMap is null");
			return;
		}
		boolean saved = false;
		// Iteration follows HashMap order, not the order of the entries in the backup file.
		for(Iterator<String> iter = loadMap.keySet().iterator(); iter.hasNext();) {
			String configName = iter.next();
			AppInfo ai = loadMap.get(configName);
			if (ai != null) {	
				log.i("loading backup " + ai.packageName + " - " + ai.activityName + " - " + ai.title);
				if (ai.icon != null) {
					log.i("icon is not null");
				}
				// Each entry is saved under its config name for this widget id.
				MoreIconsConstants.savePackage(this, appWidgetId, configName, ai);
				// The toast and the analytics event appear only if at least one non-null entry was
				// saved; an empty map finishes silently.
				saved = true;
			}
		}
		if (saved) {
			log.i("saved successfully");
			Toast.makeText(this, "Backup Icons Loaded!", Toast.LENGTH_LONG).show();
			Localytics.tagEvent(this, Localytics.RESTORED);
		}
	}

	//allow Menu Back & Help
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The two items are added after the super call, and the super result is still what gets
		// returned.
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_RETURN_ID, 0, R.string.menu_back).setIcon(R.drawable.ic_menu_revert);
		menu.add(0, MENU_HELP_ID, 0, R.string.menu_help).setIcon(R.drawable.ic_menu_help);
		return result;
	}

	//Menu buttons
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		//back button
		case MENU_RETURN_ID :
			// Analytics data is uploaded before the activity closes.
			Localytics.upload(this);
			finish();
			break;
		case MENU_HELP_ID:
			// After the help dialog is shown, control continues into the default branch, so
			// super.onOptionsItemSelected supplies the return value for help as well.
			showDialog("Restore Help", "Ok", R.string.restore_help);
			// falls through to the default handling
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Displays a dialog with the message indicated by the parameters 
	 * @param title Title to display
	 * @param button Text of the button to dismiss Dialog
	 * @param textId Text to display in textview
	 */
	private void showDialog(String title, String button, int textId) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		Resources r = getResources();
		// The text is placed inside a ScrollView so long help text can scroll inside the dialog.
		TextView tv = new TextView(this);
		tv.setPadding(5, 5, 5, 5);
		tv.setVerticalScrollBarEnabled(true);
		tv.setTextSize(14f);
		tv.setText(r.getString(textId));
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		dialogBuilder.setView(sv);
		// A null listener means the button only dismisses the dialog.
		dialogBuilder.setNegativeButton(button, null);
		dialogBuilder.create();
		// Builder.show() creates and shows its own dialog, so the result of create() above is not
		// used.
		dialogBuilder.show();
	}
}
