/*
 * Shows one list row per column of a single widget row, each with the icon and label stored for
 * that cell, and lets the user change what a cell holds. onCreate reads the widget id, ROW and
 * COLS from the launching intent, loads each cell's AppInfo from SQLDatabase under a key such as
 * "moreicons_r2c3_%s-%d", and turns it into a ConfigItemText in the citla adapter. A long press
 * opens a chooser of shortcut types. onClick then opens a toggle dialog, starts a background
 * app-list load, starts a picker activity, or clears the cell, and picker results return through
 * onActivityResult. Picks are applied by refreshAndSave, which rebuilds the AppInfo, updates the
 * row and saves it through MoreIconsConstants.savePackage. Between launching a picker and getting
 * its result, the cell's config name is kept in tempConfigName or toggleConfig.
 */
package com.fenvivel.moreiconswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvivel.moreiconswidget.applicationlist.ConfigItemText;
import com.fenvivel.moreiconswidget.applicationlist.ConfigItemTextListAdapter;
import com.fenvivel.moreiconswidget.bookmarklist.BookmarkListActivity;
import com.fenvivel.moreiconswidget.contacts.ContactListActivity;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.IconResizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own long-click listener, for the rows, and its own dialog click listener, for the
 * shortcut chooser. The two callbacks are linked through mAdapter, which carries the pressed row
 * position from one to the other.
 */
public class ConfigItemListActivity extends ListActivity implements AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

	public static final AndLogger log = new AndLogger("MIW - ConfigItemListActivity").setLoggingEnabled(false);
	protected final int SUCCESS_RETURN_CODE = 1;

	protected static final int SUB_ACTIVTY_APPLIST_REQUEST_CODE = 9314;
	/**
	 * These ids are added to the chooser in this same order, starting at 0. The position the
	 * dialog reports therefore equals the id that onClick switches on.
	 */
	public static final int CANCEL_ID = 0;
	public static final int APPS_ID = 1;
	public static final int TOGGLES_ID = 2;
	public static final int CONTACTS_ID = 3;
	public static final int DIRECTDIAL_ID = 4;
	public static final int DIRECTSMS_ID = 5;
	public static final int BOOKMARKS_ID = 6;
	public static final int CLEAR_ID = 7;
	
	// Menu item
	public static final int MENU_BACK_ID = 1;
		
	/**
	 * Holds one ConfigItemText per column, added in column order, so list position p is column
	 * p+1. refreshAndSave finds rows by config name instead.
	 */
	private ConfigItemTextListAdapter citla;
	/**
	 * Rebuilt on every long press; its position field tells onClick which row the chooser was
	 * opened for.
	 */
	private AddAdapter mAdapter;
	private Dialog alertDialog;
	
	private PackageManager manager; // for getting applicaiton icons and titles
	/**
	 * Row view from the last tap, kept so the warning dialog's Ok button can open that row's
	 * context menu.
	 */
	private View tempView;
	/**
	 * Config name of the cell waiting for a contact, direct dial, direct SMS or bookmark result.
	 * Each of those result cases reads it and resets it to null.
	 */
	private String tempConfigName;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		log.i("# in onCreate");
		
		// Defaults used when the intent has no extras: widget id 0, row 1, one column.
		int appWidgetId = 0;
		int row = 1;
		int cols = 1;
		
		// set results and if the plugin was canceled, this will return a RESULT_CANCELED to the screen
		Bundle b = getIntent().getExtras();
		if (b != null) {
			appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			// get the row and col to know what to add dialogs for
			row = b.getInt("ROW", 1);
			cols = b.getInt("COLS", 1);
			log.i("rows "+row+" cols "+cols);
			
			// canceling for config
			Intent cancelResultValue = new Intent();
			cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Cancelled is set first, with the widget id attached, so leaving by back or the Back
			// menu item reports RESULT_CANCELED. Nothing in this class sets RESULT_OK.
			setResult(RESULT_CANCELED, cancelResultValue);
		} else {
			// finish if nothing comes in
			finish();
		}
		

		// Shared by every column below: blank for unassigned cells and error_icon for stored
		// entries that cannot be shown.
		Drawable empty_icon = this.getResources().getDrawable(R.drawable.blank);
		Drawable error_icon = this.getResources().getDrawable(R.drawable.error_icon);

		
		citla = new ConfigItemTextListAdapter(this);

		manager = getPackageManager();

		// Runs col from 1 to cols inclusive; for example, cols 4 gives columns 1, 2, 3 and 4, so
		// four rows.
		for (int col = 1 ; col < cols + 1; col++) {
			// For row 2, col 3 this builds "moreicons_r2c3_%s-%d". The %s and %d are kept
			// literally, and the same string is the key for the database lookup, the
			// ConfigItemText and later citla.getItem(configName).
			String configName = "moreicons_r" + row + "c" + col + "_%s-%d";
			log.i("setting up configName "+configName);
			
			// Only the database lookup uses this id. When doSprintHeroFix is true, the
			// CONFIG_LAYOUT preference value replaces it, but the rows still carry the original
			// appWidgetId, which refreshAndSave later saves under.
			int tmpAppWidgetId = appWidgetId;
			if (MoreIconsConstants.doSprintHeroFix(this)) {
				Map<String, Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
				int layout = (Integer) prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
				log.i("SprintHeroFix - using layout "+layout+" for appWidgetId "+appWidgetId);
				tmpAppWidgetId = layout;
			}
			
			// load the stored item for this config
			SQLDatabase db = new SQLDatabase(this);
			AppInfo appInfo = db.selectOneItem(this, tmpAppWidgetId, configName);
			db.closeDatabase();
				
			// A missing AppInfo and an empty package name both end in the plain "Empty" row at the
			// bottom of this chain.
			String packageName = null;
			if (appInfo != null) {
				packageName = appInfo.packageName;
			}
			
			if (!MoreIconsConstants.isNullOrEmpty(packageName)) {
				log.i("packageName is "+packageName);
				// Package names that match one of the MoreIconsConstants markers get fixed labels
				// and drawables. Any other name is treated as an installed application in the
				// final else.
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG)) {
					// try to load configuration
					log.i("Adding configuration icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Configure Widget", MoreIconsConstants.PACKAGE_CONFIG, "", this.getResources().getDrawable(R.drawable.gear)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS)) {
					// try to load contacts
					if (appInfo.activityName == null || appInfo.title == null || appInfo.icon == null) {
						log.i("activityName or icon is null, using Error icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Error", "", "", error_icon));
					}
					else {
						log.i("Adding contacts icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, appInfo.title.toString(), MoreIconsConstants.PACKAGE_CONTACTS, appInfo.activityName, appInfo.icon));
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL)) {
					// try to load direct dial
					if (appInfo.activityName == null || appInfo.icon == null) {
						log.i("activityName or icon is null, using Error icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Error", "", "", error_icon));
					}
					else {
						log.i("Adding direct dial icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, appInfo.title.toString() , MoreIconsConstants.PACKAGE_DIRECTDIAL, appInfo.activityName, appInfo.icon));
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS)) {
					// try to load direct sms
					if (appInfo.activityName == null || appInfo.icon == null) {
						log.i("activityName or icon is null, using Error icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Error", "", "", error_icon));
					}
					else {
						log.i("Adding direct sms icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, appInfo.title.toString(), MoreIconsConstants.PACKAGE_DIRECTSMS, appInfo.activityName, appInfo.icon));
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS)) {
					// try to load bookmarks
					if (appInfo.activityName == null || appInfo.icon == null) {
						log.i("activityName or icon is null, using Error icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Error", "", "", error_icon));
					}
					else {
						log.i("Adding bookmarks icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, appInfo.title.toString(), MoreIconsConstants.PACKAGE_BOOKMARKS, appInfo.activityName, appInfo.icon));
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED)) {
					log.i("Adding cleared icon");
					// A cleared cell shows "Empty" like an unassigned one, but it keeps
					// PACKAGE_CLEARED as its package instead of "".
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Empty", MoreIconsConstants.PACKAGE_CLEARED, "", empty_icon));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS)) {
					log.i("Adding gps icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "GPS Toggle", MoreIconsConstants.PACKAGE_GPS, "", this.getResources().getDrawable(R.drawable.gps_toggle)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY)) {
					log.i("Adding battery icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Battery Meter", MoreIconsConstants.PACKAGE_BATTERY, "", this.getResources().getDrawable(R.drawable.battery_toggle)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH)) {
					log.i("Adding bluetooth icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Bluetooth Toggle", MoreIconsConstants.PACKAGE_BLUETOOTH, "", this.getResources().getDrawable(R.drawable.bluetooth_on)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI)) {
					log.i("Adding wifi icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Wifi Toggle", MoreIconsConstants.PACKAGE_WIFI, "", this.getResources().getDrawable(R.drawable.wifi_on)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE)) {
					log.i("Adding vibrate icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Vibrate Mode", MoreIconsConstants.PACKAGE_VIBRATE, "", this.getResources().getDrawable(R.drawable.vibrate_on)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT)) {
					log.i("Adding silent icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Silent Mode", MoreIconsConstants.PACKAGE_SILENT, "", this.getResources().getDrawable(R.drawable.sound_off)));
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE)) {
					log.i("Adding airplane icon");
					citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Airplane Mode", MoreIconsConstants.PACKAGE_AIRPLANE, "", this.getResources().getDrawable(R.drawable.airplane_on)));
				}
				else {
					boolean error = false;

					// this means we're trying to add an application

					log.i("going to try to add application icon");

					if (appInfo != null && appInfo.componentName != null) {
						ComponentName component = appInfo.componentName;
						ActivityInfo activityInfo = null;
						try {
							// Throws NameNotFoundException when the stored component is no longer
							// installed; activityInfo then stays null and the cell gets the Error
							// row.
							activityInfo = manager.getActivityInfo(component, 0);
						}
						catch(PackageManager.NameNotFoundException nnfe) {
							log.i("Couldn't find ActivityInfo for selected application ["+appInfo.packageName+"] ", nnfe);
						}

						if (activityInfo != null) {
							log.i("Adding application icon");
							Drawable icon = appInfo.icon;
							// A stored application with no icon falls back to the bundled stock
							// icon and is still listed.
							if (icon == null) {
								log.i("Error: icon for package ["+appInfo.packageName+"] is null, will try to load the stock icon");
								Log.e("MoreIconsWidget", "Error: icon for package ["+appInfo.packageName+"] is null, will try to load the stock icon");
								icon = this.getResources().getDrawable(R.drawable.icon_stock);
							}
							citla.addItem(new ConfigItemText(this, appWidgetId, configName, appInfo.title.toString(), appInfo.packageName, appInfo.activityName, icon));
						}
						else {
							log.i("activityInfo is null");
							error = true;
						}
					}

					// had a problem...
					if (error) {
						log.i("had a problem, loading the error icon");
						citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Error", "", "", error_icon));
					}
				}
			}
			else {
				log.i("loading the empty icon");
				citla.addItem(new ConfigItemText(this, appWidgetId, configName, "Empty", "", "", empty_icon));
			}
		}
		
		setListAdapter(citla);


		// bind onItemLongPress to the ROW and COL depending on what was passed in
		getListView().setOnItemLongClickListener(this);
	}


	/**
	 * Builds the eight-entry chooser for the pressed row and returns true, so the long press
	 * counts as handled.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		log.i("# in onItemLongClick");
		

		mAdapter = new AddAdapter(this);
		// Saved so onClick, which only receives the dialog and the clicked index, can find the
		// row.
		mAdapter.position = position;
		
		// The order of these calls fixes each entry's index in the dialog, and onClick relies on
		// that index matching the id. Inserting an entry anywhere but the end would shift every
		// later case.
		mAdapter.addMenuItem("Do Nothing", R.drawable.ic_menu_revert, CANCEL_ID);
		mAdapter.addMenuItem("Applications", R.drawable.sym_def_app_icon, APPS_ID);
		mAdapter.addMenuItem("System Toggles", R.drawable.ic_launcher_settings, TOGGLES_ID);
	    mAdapter.addMenuItem("Contacts", R.drawable.ic_launcher_contacts, CONTACTS_ID);
	    mAdapter.addMenuItem("Direct Dial", R.drawable.sym_action_call, DIRECTDIAL_ID);
	    mAdapter.addMenuItem("Direct Message", R.drawable.ic_menu_start_conversation, DIRECTSMS_ID);
	    mAdapter.addMenuItem("Bookmarks", R.drawable.bookmarks_small, BOOKMARKS_ID);
	    mAdapter.addMenuItem("Clear Icon", R.drawable.ic_menu_delete, CLEAR_ID);
	   
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Pick a Shortcut");
        	// With an adapter and this as listener, tapping an entry calls onClick(dialog, index).
        	builder.setAdapter(mAdapter, this);
        	builder.setInverseBackgroundForced(true);

        alertDialog = builder.create();
        alertDialog.show();
  		
		return true;
	}
	
	
	/**
	 * Finds the row through mAdapter.position and acts on the chosen shortcut type. CANCEL_ID has
	 * no case and falls to default, so "Do Nothing" changes nothing. Rows without a config name
	 * are ignored.
	 */
	public void onClick(DialogInterface dialog, int clickedId) {
		
		log.i("# in onClick");
		

			int position = mAdapter.position;
			ConfigItemText cit = (ConfigItemText)citla.getItem(position);
			if (cit != null) {
				String configName = cit.getConfig();
				if (configName != null) {
		    	switch (clickedId) {
		    		case APPS_ID: {
		    			log.i("clicked APPS_ID");
		    			// A new task is made for each pick, because an AsyncTask instance can be
		    			// executed only once.
		    			DialogTask dt = new DialogTask();
		    			dt.setActivity(this);
		    			dt.execute(configName);

		    			break;
		    		}
		    		case TOGGLES_ID: {
		    			log.i("clicked TOGGLES_ID");
		    			handleToggleClicked(configName);
		    			break;
		    		}
		    		case CONTACTS_ID: {
		    			log.i("clicked CONTACTS_ID");
	
		    			// used onActivityResult to check for the config
		    			tempConfigName = configName;
		    			// Picks from the legacy Contacts.People provider. The result arrives as
		    			// REQUEST_PICK_CONTACT, and its URI is saved.
		    			Intent pickIntent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		    			startActivityForResult(pickIntent, MoreIconsConstants.REQUEST_PICK_CONTACT);
		    	        
		    			break;
		    		}
		    		case DIRECTDIAL_ID: {
		    			log.i("clicked DIRECTDIAL_ID");
		    			// this will pick a person with a phone number

		    			// used onActivityResult to check for the config
		    			tempConfigName = configName;
		    			Intent pickIntent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
		    			// When isEclair returns true, the in-app ContactListActivity, asked for
		    			// phone entries, replaces the provider pick. The request code stays the
		    			// same either way.
		    			if (MoreIconsConstants.isEclair()) {
		    				pickIntent = new Intent(this, ContactListActivity.class).putExtra(MoreIconsConstants.CONTACT_TYPE, MoreIconsConstants.TYPE_PHONE);
		    			}
		    			startActivityForResult(pickIntent, MoreIconsConstants.REQUEST_PICK_DIRECTDIAL);
		    	        
		    			break;
		    		}
		    		case DIRECTSMS_ID: {
		    			log.i("clicked DIRECTSMS_ID");
		    			// this will pick a person with a phone number

		    			// used onActivityResult to check for the config
		    			tempConfigName = configName;
		    			Intent pickIntent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
		    			if (MoreIconsConstants.isEclair()) {
		    				// Direct SMS uses the same phone-number picker as direct dial; only
		    				// the request code tells the results apart.
		    				pickIntent = new Intent(this, ContactListActivity.class).putExtra(MoreIconsConstants.CONTACT_TYPE, MoreIconsConstants.TYPE_PHONE);
		    			}
		    			startActivityForResult(pickIntent, MoreIconsConstants.REQUEST_PICK_DIRECTSMS);
		    			
		    			break;
		    		}
		    		case BOOKMARKS_ID: {
		    			log.i("clicked BOOKMARKS_ID");

		    			// used onActivityResult to check for the config
		    			tempConfigName = configName;
		    			
		    			// The bookmark screen returns its title, URL and icon bytes as extras,
		    			// read under REQUEST_PICK_BOOKMARK.
		    			Intent pickIntent = new Intent(this, BookmarkListActivity.class);
		    			startActivityForResult(pickIntent, MoreIconsConstants.REQUEST_PICK_BOOKMARK);
		    			
		    			break;
		    		}
		    		case CLEAR_ID: {
		    			log.i("clicked CLEAR_ID");
		    			
		    			// Applies at once, with no picker: PACKAGE_CLEARED with empty name and
		    			// activity. refreshAndSave then labels the row "Empty" unless loadAppInfo
		    			// returns a title.
		    			cit.getConfigItemListActivity().refreshAndSave(MoreIconsConstants.PACKAGE_CLEARED, "", "", configName, null);
		    			
		    			break;
		    		}
		    		default: {
		    			break;
		    		}

		    	}
				}
			}

		
	}
	
	/**
	 * Shared between the list listener and the dismiss listener of the toggle dialog: the first
	 * records the pick, the second applies it.
	 */
	public String toggleItemPicked;
	public String toggleConfig;
	/**
	 * Shows the seven toggles for one cell. The pick is applied only when the dialog is dismissed,
	 * so backing out without choosing saves nothing.
	 */
	private void handleToggleClicked(final String configName) {

		log.i("# in handleToggleClicked");
		

		// Cleared before showing, so a dismissal with no pick finds null and skips saving.
		toggleItemPicked = null;
		toggleConfig = configName;
		final CharSequence[] items = {"Bluetooth Toggle", "Battery Meter", "GPS Toggle", "Wifi Toggle", "Vibrate Mode", "Silent Mode", "Airplane Mode"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a Toggle");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Only records the choice. A setItems dialog dismisses itself after a tap, and
		    	// that runs onDismiss, which does the saving.
		    	toggleItemPicked = items[item].toString();
		    }
		});
		AlertDialog alert = builder.create();
		// Runs both after a pick and after back or an outside tap, so it must check whether
		// anything was picked.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				
				if (toggleItemPicked != null && toggleItemPicked.compareTo("") != 0) {
				
				String appName = null;
				String packageName = null;

				// the toggle's name is used as the app name
				appName = toggleItemPicked;
				
				// These literals must match the items array exactly. A label that matched none
				// would leave packageName null.
				if (toggleItemPicked.compareTo("GPS Toggle") == 0) {
					packageName = MoreIconsConstants.PACKAGE_GPS;
				}
				else if (toggleItemPicked.compareTo("Battery Meter") == 0) {
					packageName = MoreIconsConstants.PACKAGE_BATTERY;
				}
				else if (toggleItemPicked.compareTo("Bluetooth Toggle") == 0) {
					packageName = MoreIconsConstants.PACKAGE_BLUETOOTH;
				}
				else if (toggleItemPicked.compareTo("Wifi Toggle") == 0) {
					packageName = MoreIconsConstants.PACKAGE_WIFI;
				}
				else if (toggleItemPicked.compareTo("Vibrate Mode") == 0) {
					packageName = MoreIconsConstants.PACKAGE_VIBRATE;
				}
				else if (toggleItemPicked.compareTo("Silent Mode") == 0) {
					packageName = MoreIconsConstants.PACKAGE_SILENT;
				}
				else if (toggleItemPicked.compareTo("Airplane Mode") == 0) {
					packageName = MoreIconsConstants.PACKAGE_AIRPLANE;
				}
				
				// The toggle label is passed as the app name, with an empty activity name and no
				// icon bytes.
				refreshAndSave(packageName, appName, "", toggleConfig, null);
				
				// Reset so a later dismissal cannot apply the same toggle twice.
				toggleItemPicked = null;
				toggleConfig = null;
				
				}

	        
			}
		});
		alert.show();
	
	}

	// progress dialog shown while DialogTask loads the application list
	private ProgressDialog progressDialog;

	/**
	 * Handles the results of the pickers started from onClick and from DialogTask, matched by
	 * request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		log.i("# in onActivityResult");
		

		switch (requestCode) {
			case MoreIconsConstants.REQUEST_PICK_APPLICATION: { // application picked
				// Closes the progress dialog that DialogTask opened in onPreExecute, whether or
				// not an application was chosen.
				progressDialog.dismiss();
				// resultCode is not checked here. After backing out, data can be null; the
				// exception from using it is caught and logged, and nothing is saved.
				try {
					// DialogTask put CONFIG_NAME on the base intent handed to ActivityPicker, and
					// it is read back from the returned intent.
					String configName = data.getStringExtra("CONFIG_NAME");
					log.i("REQUEST_PICK_APPLICATION - configName " + configName);
					completeAddApplication(this, configName, data);
				}
				catch(Exception e) {
					log.e("Error: Pressed back ot of the application list and got a crash", e);
				}
				
				break;
			}
			case MoreIconsConstants.REQUEST_PICK_CONTACT: { // contact picked
	        	// Read and cleared before the result code is checked, so a cancelled pick also
	        	// forgets the pending cell.
	        	String configName = tempConfigName;
				tempConfigName = null;
				
				log.i("REQUEST_PICK_CONTACT - configName " + configName);

				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(configName)) {

					// adding Contacts
					try {
						Uri contactData = data.getData();
						log.i("URI contactData " + contactData.toString());

						// The contact URI is passed as the activity name, and the app name is
						// null. refreshAndSave then takes the label from appInfo.title.
						refreshAndSave(MoreIconsConstants.PACKAGE_CONTACTS, null, contactData.toString(), configName, null);
					}
					catch(Exception e) {
						log.e("Error with adding REQUEST_PICK_CONTACT", e);
					}
				}
				break;
			}
			case MoreIconsConstants.REQUEST_PICK_DIRECTDIAL: { // direct dial number picked
	        	String configName = tempConfigName;
				tempConfigName = null;
								
				log.i("REQUEST_PICK_DIRECTDIAL - configName " + configName);

				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(configName)) {

					// adding Direct Dial
					try {
						Uri contactData = data.getData();
						log.i("URI contactData " + contactData.toString());

						refreshAndSave(MoreIconsConstants.PACKAGE_DIRECTDIAL, null, contactData.toString(), configName, null);
					}
					catch(Exception e) {
						log.e("Error with adding REQUEST_PICK_DIRECTDIAL", e);
					}
				}
				break;
			}
			case MoreIconsConstants.REQUEST_PICK_DIRECTSMS: { // direct sms number picked
	        	String configName = tempConfigName;
				tempConfigName = null;
				
				log.i("REQUEST_PICK_DIRECTSMS - configName " + configName);

				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(configName)) {

					// adding Direct SMS
					try {
						Uri contactData = data.getData();
						log.i("URI contactData " + contactData.toString());

						refreshAndSave(MoreIconsConstants.PACKAGE_DIRECTSMS, null, contactData.toString(), configName, null);
					}
					catch(Exception e) {
						log.i("Error with adding REQUEST_PICK_DIRECTSMS " + e);
					}
				}
				break;
			}
			case MoreIconsConstants.REQUEST_PICK_BOOKMARK: { // bookmark picked
	        	String configName = tempConfigName;
				tempConfigName = null;
				
				log.i("REQUEST_PICK_BOOKMARK - configName " + configName);

				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(configName)) {

					// adding Bookmarks
					try {
						// A result missing either title or URL is ignored. The icon bytes may be
						// null and are passed on as they are.
						String title = data.getStringExtra(MoreIconsConstants.BOOKMARKS_TITLE);
						String url = data.getStringExtra(MoreIconsConstants.BOOKMARKS_URL);
						byte[] iconByte = data.getByteArrayExtra(MoreIconsConstants.BOOKMARKS_ICON);
						
						if (title == null || url == null) {
							//do nothing
						}
						else {
							// The title becomes the label and the URL goes in the activity name
							// slot; refreshAndSave turns the bytes into the bookmark icon.
							refreshAndSave(MoreIconsConstants.PACKAGE_BOOKMARKS, title, url, configName, iconByte);
						}
					}
					catch(Exception e) {
						log.i("Error with adding REQUEST_PICK_BOOKMARK " + e);
					}
				}
				break;
			}
		}
	}

	/**
	 * Turns the activity chosen in ActivityPicker into a package, class name and label, then saves
	 * them for configName. It does nothing if the activity cannot be resolved.
	 */
	private void completeAddApplication(Context context, String configName, Intent data) {

		log.i("# in completeAddApplication");

		
		// The returned intent's component names the chosen activity; a null intent throws here and
		// is caught by the caller.
		ComponentName component = data.getComponent();
		PackageManager packageManager = context.getPackageManager();
		ActivityInfo activityInfo = null;

		try {
			activityInfo = packageManager.getActivityInfo(component, 0);
		}
		catch(PackageManager.NameNotFoundException nnfe) {
			log.e("Couldn't find ActivityInfo for selected application", nnfe);
		}

		if (activityInfo != null) {
			
			// loadAppInfo builds no application entry, so the title is the activity's label
			String title = activityInfo.loadLabel(packageManager).toString();
			
			String packageName = component.getPackageName();
			String activityName = component.getClassName();
			
			log.i("Adding application: title"+title+" - "+packageName+" - "+activityName);
			

			// The component's class name is saved as the activity name.
			refreshAndSave(packageName, title, activityName, configName, null);
			
		}

	}

	
	
	/**
	 * Applies a chosen shortcut to the row keyed by configName and saves it. What activityName
	 * holds depends on packageName: an activity class name, a contact URI, a bookmark URL, or "".
	 * A null or empty configName does nothing.
	 */
	public void refreshAndSave(String packageName, String appName, String activityName, String configName, byte[] iconByte) {
		
		log.i("# in refreshAndSave");
		

		if (MoreIconsConstants.isNullOrEmpty(configName)) {
			log.i("configName is null or empty");
		} else {
			// reset icon
			AppInfo appInfo;

			// Bookmarks are built fully here, including an icon from generateBookmarkIcon using
			// the title and the raw icon bytes.
			if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS)) {
				log.i("creating appInfo from bookmark info");
				appInfo = new AppInfo();
				appInfo.packageName = MoreIconsConstants.PACKAGE_BOOKMARKS;
				appInfo.activityName = activityName;
				appInfo.title = appName;
				appInfo.icon = MoreIconsConstants.generateBookmarkIcon(this, appName, iconByte);

			} else {
				
				// For every other package, loadAppInfo is asked first; a null result falls through
				// to building an application entry below.
				appInfo = MoreIconsConstants.loadAppInfo(this, packageName, activityName);
				// an application is not built by loadAppInfo: it gets its component and a bitmap icon here
				if (appInfo == null) {
					appInfo = new AppInfo(packageName);
					appInfo.activityName = activityName;
					appInfo.title = appName;
					MoreIconsConstants.loadIcon(this, appInfo);
					// The icon loaded by loadIcon is replaced with a resized thumbnail before it
					// is shown or saved.
					appInfo.icon = new IconResizer(this).createIconThumbnail(appInfo.icon);
				}
				
				// use the title loaded for the selected item when there is one
				if ( appInfo != null && appInfo.title != null) {
					appName = appInfo.title.toString();
				}
			}
			
			// Whichever source supplied it, a blank name ends up as "Empty".
			if (MoreIconsConstants.isNullOrEmpty(appName)) {
				// this could be either "" or null
				log.i("No app name, using Empty");
				appName = "Empty";
			}
				
			
			// contacts, direct dial and direct sms always use the dynamically generated name
			if ( MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS)
				|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL)
				|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS) ) {
				// Contacts, direct dial and direct SMS arrive with appName null, so their label
				// can only come from the AppInfo title.
				appName = appInfo.title.toString();
				log.i("App name from Contacts - App name is "+appName);
			}
			
			
			// Rows are found by config name, so this does not depend on the position the chooser
			// was opened from.
			ConfigItemText cit = citla.getItem(configName);
			if (cit != null) {
				
				// The id saved with the entry is the one carried by the row, that is, the id from
				// the launching intent.
				int appWidgetId = cit.getAppWidgetId();
						
				// Null fields leave the row's current icon, package or text in place instead of
				// blanking them.
				if (appInfo.icon != null) {
					cit.setIcon(appInfo.icon);
				}
				if (packageName != null) {
					cit.setPackage(packageName);
				}
				if (appName != null) {
					cit.setText(appName);
				}

				// save the package to the database
				MoreIconsConstants.savePackage(this, appWidgetId, configName, appInfo);
			}
		}

	}

	

	/**
	 * Tapping a row opens its context menu. For the Configure Widget row, a warning dialog must be
	 * accepted first.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		log.i("# in onListItemClick");
		
		
		ConfigItemText cit = (ConfigItemText)citla.getItem(position);
		// Kept for the warning dialog's Ok handler, which runs after this method returns.
		tempView = view;
		
		if (cit == null) {
			//do nothing
			tempView = null;
		}
		else {

			String packageName = cit.getPackage();
			if (packageName != null && MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG)) {

				// if this is configure, warn them to not do damage first!
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.warning_string).setTitle("Important!")
				.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						// Only after Ok is the remembered row's context menu opened.
						tempView.showContextMenu();
						dialog.dismiss();
						
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						// cancel
						
						tempView = null;
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				// just bring up the context menu
				tempView.showContextMenu();

			}
		}
  
	}

	/**
	 * Adds one Back item to the options menu, keeping whatever the superclass returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_BACK_ID, 0, R.string.menu_back).setIcon(R.drawable.ic_menu_revert);
		return result;
	}

	/**
	 * Back finishes the activity, which leaves the RESULT_CANCELED set in onCreate as the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
			case MENU_BACK_ID: // back
			{
				finish();
				break;
			} //back
			default: {
				result = super.onOptionsItemSelected(item);
			}
		} //switch

		return result;
	} //onOptionsItemSelected

	/**
	 * Builds the shared application list off the UI thread and then starts ActivityPicker. The
	 * progress dialog it opens is closed in onActivityResult, not by this task.
	 */
	private class DialogTask extends AsyncTask<String, Void, Void> {
	    
		/**
		 * Must be set through setActivity before execute, because doInBackground uses it to query
		 * packages and start the picker.
		 */
		Activity activity = null;
		
	    public void setActivity(Activity activity){
	        this.activity = activity;
	    }
	    
	    @Override
		protected void onPreExecute() {
	    	log.i("loading progress dialog");
	    	// Bound to the outer activity and left open while the list loads and the picker is
	    	// shown.
	    	progressDialog = ProgressDialog.show(ConfigItemListActivity.this, 
	    			"Please wait...", "Loading the Application List. This may take a 20+ seconds and will only happen once per config.", false);
	    }

	    @Override
	    protected Void doInBackground(String... params) {
			log.i("starting app list intent");
			
		    // Only the first parameter, the config name of the cell being set, is used.
		    String configName = params[0];

			// MAIN with LAUNCHER selects activities that appear in the launcher. The config name
			// rides on this intent so it can come back in the result.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.putExtra("CONFIG_NAME", configName);
			makeListItems(mainIntent);

			// ActivityPicker receives the query intent through EXTRA_INTENT and replies to
			// REQUEST_PICK_APPLICATION.
			Intent pickIntent = new Intent(activity, ActivityPicker.class);
			pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);

			// must call this from activity class and not from this class
			// result will be sent to onActivityResult
			activity.startActivityForResult(pickIntent, MoreIconsConstants.REQUEST_PICK_APPLICATION);

			return null;
	    }

	    /**
	     * Fills the static MoreIconsConstants.APP_LIST on the first run only; while it is
	     * non-null, later calls skip the package query.
	     */
	    public void makeListItems(Intent mIntent) {
	    	
			// the APP_LIST is built in the background task and only once
			if (MoreIconsConstants.APP_LIST == null) {
				log.i("loading app list items into APP_LIST");
				
				List<ResolveInfo> list = onQueryPackageManager(mIntent);
				// Sort the list by display name
				Collections.sort(list, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));
				final ArrayList<LauncherActivity.ListItem> result = new ArrayList<LauncherActivity.ListItem>(list.size());

				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					ResolveInfo resolveInfo = list.get(i);
					LauncherActivity.ListItem item = new LauncherActivity.ListItem(activity.getPackageManager(), resolveInfo, null);
					result.add(item);
				}

				// Stored as an unmodifiable view, so code reading APP_LIST cannot change the
				// cached list.
				MoreIconsConstants.APP_LIST = Collections.unmodifiableList(result);
			}
			else {
				log.i("No need to reload, APP_LIST is not null");
			}
	    }

		/**
		 * Perform query on the PackageManager and apply any filters. Subclasses
		 * can override this if they need additional customization.
		 */
		protected List<ResolveInfo> onQueryPackageManager(Intent queryIntent) {
			// Flags of 0 apply no extra match filters to the query.
			return activity.getPackageManager().queryIntentActivities(queryIntent, 0 /* no flags */);
		}

	}
	
	
}
