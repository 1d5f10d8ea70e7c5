/*
 * Runs the configuration screen for one home-screen icon-grid widget, whose id comes from the
 * launching intent. onCreate picks a grid of two rows and two, four, six or eight columns from the
 * stored layout, binds each slot's image and button into configIcons, and fills the slots from the
 * database through refreshDisplay and displayIcon. Tapping a slot stores it in tempConfigIcon and
 * opens an option dialog; the choice goes through onClick(DialogInterface, int) to a picker
 * activity or the toggle list. The slot name waits in tempConfigName until onActivityResult builds
 * an AppInfo and saves it through refreshAndSave or the complete* methods. saveSettings marks the
 * widget configured, writes a recent backup archive and schedules an update broadcast to the
 * provider for the layout, while a background license check only reaches recordLicense.
 */
package com.fenvivel.moreiconswidget.config;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Contacts;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.fenvivel.moreiconswidget.ActivityPicker;
import com.fenvivel.moreiconswidget.AddAdapter;
import com.fenvivel.moreiconswidget.FourByOne;
import com.fenvivel.moreiconswidget.LauncherActivity;
import com.fenvivel.moreiconswidget.OneByFour;
import com.fenvivel.moreiconswidget.OneByOne;
import com.fenvivel.moreiconswidget.OneByThree;
import com.fenvivel.moreiconswidget.OneByTwo;
import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.ThreeByOne;
import com.fenvivel.moreiconswidget.TwoByOne;
import com.fenvivel.moreiconswidget.bettercut.BetterCutTabHost;
import com.fenvivel.moreiconswidget.bookmarklist.BookmarkListActivity;
import com.fenvivel.moreiconswidget.contacts.ContactListActivity;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.LicensingConstants;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.importexport.ExportActivity;
import com.fenvivel.moreiconswidget.importexport.RestoreActivity;
import com.fenvivel.moreiconswidget.utils.BitmapUtilities;
import com.fenvivel.moreiconswidget.utils.IconResizer;
import com.fenvivel.moreiconswidget.utils.Localytics;
import com.fenvivel.moreiconswidget.utils.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for every slot button and the three bottom buttons, and also for the
 * option dialogs built on mAdapter, so the two onClick overloads separate view taps from dialog
 * choices.
 */
public class MoreIconsConfig extends Activity 
	implements View.OnClickListener, DialogInterface.OnClickListener
{
	/**
	 * Bottom-bar buttons; onClick(View) identifies them by reference comparison.
	 */
	private Button btnSave, btnHelp, btnOptions;
	/**
	 * Slot name kept across a child activity, because onActivityResult only receives the request
	 * code; it is set before a picker is launched and cleared when that result is handled.
	 */
	private String tempConfigName;
	/**
	 * The slot whose menu is open; refreshAndSave and the complete* methods write the chosen
	 * AppInfo into it and update its image, and they save nothing while it is null.
	 */
	private ConfigIcon tempConfigIcon;
	/**
	 * Adapter of the open option dialog; onClick(DialogInterface, int) maps the clicked position
	 * to its item's action tag, then drops the adapter unless Select New has just built a new one.
	 */
	private AddAdapter mAdapter;
	private Dialog alertDialog;
	/**
	 * Shown by DialogTask while the app list loads and dismissed when REQUEST_PICK_APPLICATION
	 * returns.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Action tags carried by option-dialog entries and switched on in onClick(DialogInterface,
	 * int).
	 */
	public static final int APPS_ID = 1;
	public static final int TOGGLES_ID = 2;
	public static final int CONTACTS_ID = 3;
	public static final int DIRECTDIAL_ID = 4;
	public static final int DIRECTSMS_ID = 5;
	public static final int BOOKMARKS_ID = 6;
	public static final int CLEAR_ID = 7;
	public static final int CHANGE_ICON_ID = 8;
	public static final int DIRECTEMAIL_ID = 9;
	public static final int SELECT_NEW_ID = 10;
	public static final int SHORTCUTS_ID = 13;
	/**
	 * Options-menu item ids form a separate number space from the action tags above: DONE_ID and
	 * APPS_ID are both 1, OPTIONS_ID and TOGGLES_ID both 2, and so on, so each set must only be
	 * read in its own switch. CANCEL_ID is used only as the action tag of the Return and Do
	 * Nothing entries.
	 */
	public static final int CANCEL_ID = 0;
	public static final int DONE_ID = 1;
	public static final int OPTIONS_ID = 2;
	public static final int BACKUP_ID = 3;
	public static final int RESTORE_ID = 4;
	public static final int HELP_ID = 5;
	/**
	 * Label chosen in the toggle list; the item click sets it, and the dismiss listener in
	 * handleToggleClicked consumes it and resets it to null.
	 */
	public String toggleItemPicked;
	/**
	 * Slot name held for the toggle dialog's dismiss listener, which saves under it.
	 */
	public String toggleConfig;
	
	/**
	 * Slot grid indexed [row][column], always two rows; its width follows the layout chosen in
	 * onCreate.
	 */
	private ConfigIcon[][] configIcons;
	/**
	 * Widget being configured; stays INVALID_APPWIDGET_ID when the launching intent carries no id.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Shared static logger with output switched off, so the log.i and log.e calls print nothing
	 * unless it is enabled.
	 */
	public static final AndLogger log = new AndLogger("MIW - MoreIconsConfigBeta").setLoggingEnabled(false);
	/**
	 * Started in onCreate; the answer arrives asynchronously through mLicenseCheckerCallback.
	 */
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Grid size, used by refreshDisplay as one-based row and column numbers and by onClick(View)
	 * as zero-based indexes.
	 */
	private int totalRows;
	private int totalCols;
	/**
	 * When true, a slot tap vibrates briefly before its menu opens.
	 */
	boolean vibrateMode = false;
	/**
	 * Read in onCreate and again when Options, Backup, Restore or the old config screen returns;
	 * passed to loadAppInfo and compared with LABEL_MODE_ON when shortcut icons are built.
	 */
	int labelMode;
	/**
	 * Stored layout constant; it picks the settings screen here and the widget provider class in
	 * saveSettings.
	 */
	int layout;
	boolean configured;
	String whichClicked;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		log.i("# in onCreate");
		
		// Has to come before any setContentView call, which the layout branches below make.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
        final Intent intent = getIntent();        
        final Bundle extras = intent.getExtras();
        if (extras != null) 
        {
            // The reply is set to RESULT_CANCELED at once, so under the app widget configure
            // contract the host discards the widget if the screen is left without saving;
            // saveSettings replaces it with RESULT_OK.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            log.i("appWidgetId is " + appWidgetId);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, resultValue);
        } 
        else
        {
            // With no extras there is no widget id, so the activity is asked to close.
            finish();
        }
        
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(
		    this, new ServerManagedPolicy(this,
		        new AESObfuscator(LicensingConstants.SALT, getPackageName(), deviceId)),
		        	"YOUR_BASE64_PUBLIC_KEY");
		// The check runs asynchronously; onCreate keeps building the screen, and the outcome only
		// reaches recordLicense.
		mChecker.checkAccess(mLicenseCheckerCallback);
		
		// The values are cast straight to Integer, Boolean and String, so getPreferences has to
		// supply every one of these keys; a missing Integer or Boolean fails on unboxing.
		Map<String,Object> preferences = MoreIconsConstants.getPreferences(this, appWidgetId);
		layout = (Integer)preferences.get(MoreIconsConstants.CONFIG_LAYOUT);
		configured = (Boolean)preferences.get(MoreIconsConstants.CONFIGURED);
		vibrateMode = (Boolean)preferences.get(MoreIconsConstants.VIBRATE_MODE);
		String version = (String) preferences.get(MoreIconsConstants.CONFIG_VERSION);
		labelMode = (Integer)preferences.get(MoreIconsConstants.LABEL_MODE);

		log.i("appWidgetId is " + appWidgetId + " and layout is " + layout);

		// The notes dialog appears once per widget per version: the stored version is updated
		// before the dialog is shown, so the next opening of this widget skips it.
		if(version == null || version.compareTo(MoreIconsConstants.VERSION) != 0)
		{
			MoreIconsConstants.setVersion(this, appWidgetId, MoreIconsConstants.VERSION);
			showDialog("Important Notes", "Ok", R.string.new_version_notes);
		}
		
		// Every layout has two rows with 2, 4, 6 or 8 columns, and the view ids r<row>i<col> and
		// their _button partners must exist in the inflated settings layout.
		if(layout == MoreIconsConstants.LAYOUT_ONEBYONE)
		{
			log.i("using layout one by one");
			setContentView(R.layout.settings_onebyone);
        	totalRows = 2; totalCols = 2;
        	configIcons = new ConfigIcon[totalRows][totalCols];
        	configIcons[0][0] = createHelper(R.id.r1i1, R.id.r1i1_button);
        	configIcons[0][1] = createHelper(R.id.r1i2, R.id.r1i2_button);    	        	
        	configIcons[1][0] = createHelper(R.id.r2i1, R.id.r2i1_button);
        	configIcons[1][1] = createHelper(R.id.r2i2, R.id.r2i2_button);  
		}
		else if(layout == MoreIconsConstants.LAYOUT_TWOBYONE || layout == MoreIconsConstants.LAYOUT_ONEBYTWO)
		{
			log.i("using layout two by one");
			// Horizontal and vertical variants share one grid shape and differ only in the
			// settings layout inflated.
			if(layout == MoreIconsConstants.LAYOUT_TWOBYONE)
				setContentView(R.layout.settings_twobyone);
			else
				setContentView(R.layout.settings_onebytwo);
	        totalRows = 2; totalCols = 4;
	        configIcons = new ConfigIcon[totalRows][totalCols];
        	configIcons[0][0] = createHelper(R.id.r1i1, R.id.r1i1_button);
        	configIcons[0][1] = createHelper(R.id.r1i2, R.id.r1i2_button);
        	configIcons[0][2] = createHelper(R.id.r1i3, R.id.r1i3_button);
        	configIcons[0][3] = createHelper(R.id.r1i4, R.id.r1i4_button);
        	configIcons[1][0] = createHelper(R.id.r2i1, R.id.r2i1_button);  
        	configIcons[1][1] = createHelper(R.id.r2i2, R.id.r2i2_button);
        	configIcons[1][2] = createHelper(R.id.r2i3, R.id.r2i3_button);
        	configIcons[1][3] = createHelper(R.id.r2i4, R.id.r2i4_button);
		}
		else if(layout == MoreIconsConstants.LAYOUT_THREEBYONE || layout == MoreIconsConstants.LAYOUT_ONEBYTHREE)
		{
			log.i("using layout three by one");
			if(layout == MoreIconsConstants.LAYOUT_THREEBYONE)
				setContentView(R.layout.settings_threebyone);
			else
				setContentView(R.layout.settings_onebythree);
	        totalRows = 2; totalCols = 6;
	        configIcons = new ConfigIcon[totalRows][totalCols];
        	configIcons[0][0] = createHelper(R.id.r1i1, R.id.r1i1_button);
        	configIcons[0][1] = createHelper(R.id.r1i2, R.id.r1i2_button);
        	configIcons[0][2] = createHelper(R.id.r1i3, R.id.r1i3_button);
        	configIcons[0][3] = createHelper(R.id.r1i4, R.id.r1i4_button);
        	configIcons[0][4] = createHelper(R.id.r1i5, R.id.r1i5_button);
        	configIcons[0][5] = createHelper(R.id.r1i6, R.id.r1i6_button);
        	configIcons[1][0] = createHelper(R.id.r2i1, R.id.r2i1_button);  
        	configIcons[1][1] = createHelper(R.id.r2i2, R.id.r2i2_button);
        	configIcons[1][2] = createHelper(R.id.r2i3, R.id.r2i3_button);
        	configIcons[1][3] = createHelper(R.id.r2i4, R.id.r2i4_button);
        	configIcons[1][4] = createHelper(R.id.r2i5, R.id.r2i5_button);
        	configIcons[1][5] = createHelper(R.id.r2i6, R.id.r2i6_button);
		}
		else if(layout == MoreIconsConstants.LAYOUT_FOURBYONE || layout == MoreIconsConstants.LAYOUT_ONEBYFOUR)
		{
			log.i("using layout four by one");
			if(layout == MoreIconsConstants.LAYOUT_FOURBYONE)
				setContentView(R.layout.settings_fourbyone);
			else
				setContentView(R.layout.settings_onebyfour);
	        totalRows = 2; totalCols = 8;
	        configIcons = new ConfigIcon[totalRows][totalCols];
        	configIcons[0][0] = createHelper(R.id.r1i1, R.id.r1i1_button);
        	configIcons[0][1] = createHelper(R.id.r1i2, R.id.r1i2_button);
        	configIcons[0][2] = createHelper(R.id.r1i3, R.id.r1i3_button);
        	configIcons[0][3] = createHelper(R.id.r1i4, R.id.r1i4_button);
        	configIcons[0][4] = createHelper(R.id.r1i5, R.id.r1i5_button);
        	configIcons[0][5] = createHelper(R.id.r1i6, R.id.r1i6_button);
        	configIcons[0][6] = createHelper(R.id.r1i7, R.id.r1i7_button);
        	configIcons[0][7] = createHelper(R.id.r1i8, R.id.r1i8_button);
        	configIcons[1][0] = createHelper(R.id.r2i1, R.id.r2i1_button);  
        	configIcons[1][1] = createHelper(R.id.r2i2, R.id.r2i2_button);
        	configIcons[1][2] = createHelper(R.id.r2i3, R.id.r2i3_button);
        	configIcons[1][3] = createHelper(R.id.r2i4, R.id.r2i4_button);
        	configIcons[1][4] = createHelper(R.id.r2i5, R.id.r2i5_button);
        	configIcons[1][5] = createHelper(R.id.r2i6, R.id.r2i6_button);
        	configIcons[1][6] = createHelper(R.id.r2i7, R.id.r2i7_button);
        	configIcons[1][7] = createHelper(R.id.r2i8, R.id.r2i8_button);
		}
		
		// Fills the grid from the database before the bottom buttons are wired; each slot's
		// configName is set only by this pass.
		refreshDisplay();
		
		//Set Click Listeners for Save, Help and Options buttons
		btnSave = (Button)findViewById(R.id.save_button);
		btnSave.setOnClickListener(this);
		
		btnHelp = (Button)findViewById(R.id.help_button);
		btnHelp.setOnClickListener(this);
		
		btnOptions = (Button)findViewById(R.id.options_button);
		btnOptions.setOnClickListener(this);
		
		Localytics.tagPageView(this, "MoreIconsConfig");
	}
	
	// Binds an image view and its button to a new ConfigIcon
	private ConfigIcon createHelper(int idImage, int idButton)
	{
		ConfigIcon configIcon = new ConfigIcon();
		configIcon.imageView = (ImageView) findViewById(idImage);
		configIcon.imageButton = (ImageButton) findViewById(idButton);
		// Both views must exist in the current content view, because the button is used at once;
		// every slot button routes to onClick(View).
		configIcon.imageButton.setOnClickListener(this);
		return configIcon;
	}
		
	/**
	 * Builds each slot's name from one-based row and column numbers, so row 1, column 2 gives
	 * moreicons_r1c2_%s-%d, then loads that slot's saved item. A 2 by 4 grid makes eight lookups,
	 * and each opens and closes its own database connection.
	 */
	private void refreshDisplay() {
		for(int row = 1; row < totalRows + 1; row++)
		{
			for(int col = 1; col < totalCols + 1; col++)
			{
				String configName = "moreicons_r" + row + "c" + col + "_%s-%d";
				log.i("setting up configName " + configName);
				int tmpAppWidgetId = appWidgetId;
				// When doSprintHeroFix holds, the lookup key becomes this widget's stored layout
				// value instead of its widget id, the same key saveSettings then uses for the
				// configured flag.
				if(MoreIconsConstants.doSprintHeroFix(this))
				{
					Map<String, Object> launcherPreferences = MoreIconsConstants.getPreferences(this, appWidgetId);
					int launcherLayout = (Integer) launcherPreferences.get(MoreIconsConstants.CONFIG_LAYOUT);
					log.i("SprintHeroFix - using layout " + launcherLayout + " for appWidgetId " + appWidgetId);
					tmpAppWidgetId = launcherLayout;
				}
				SQLDatabase db = new SQLDatabase(this);
				AppInfo appInfo = db.selectOneItem(this, tmpAppWidgetId, configName);
				db.closeDatabase();
				displayIcon(configName, appInfo);
			}
		}
	}
	
	
	/**
	 * Chooses the slot image, then places the AppInfo in the slot whose configName equals one of
	 * the CONFIG_R*C* constants; a name that matches none of them changes no slot.
	 */
	private void displayIcon(String configName, AppInfo appInfo)
	{
		log.i("# in displayIcons");
		log.i("configName is " + configName);
		// A slot with no stored row still gets an empty AppInfo, so it shows press_here and later
		// opens the add menu.
		if(appInfo == null)
		{
			log.i("appInfo is null");
			appInfo = new AppInfo();
		}

		// A missing or empty package marks an unassigned slot.
		if(appInfo.packageName == null || 
				appInfo.packageName.compareTo("") == 0)
		{
			log.i("setting press_here icon");
			appInfo.icon = getResources().getDrawable(R.drawable.press_here);
		}
		else
		{
			log.i("packageName is " + appInfo.packageName);
			String packageName = appInfo.packageName;
			// Internal markers get fixed drawables, and each toggle asks getToggleIconId for its
			// icon, always with true as the last argument here.
			if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG))
			{
				appInfo.icon = getResources().getDrawable(R.drawable.gear);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED))
			{
				appInfo.icon = getResources().getDrawable(R.drawable.press_here);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_BATTERY, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_GPS, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_BRIGHTNESS, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_AUTOROTATE, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_WIFI, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_VIBRATE, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_SILENT, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_AIRPLANE, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_BLUETOOTH, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX))
			{
				int toggleIconId = MoreIconsConstants.getToggleIconId(this, appWidgetId, 
						MoreIconsConstants.PACKAGE_WIMAX, true);
				appInfo.icon = getResources().getDrawable(toggleIconId);
			} 
			else if(appInfo.icon == null)
			{
				// Other packages keep the icon loaded with the row and fall back to loadIcon only
				// when it is null.
				MoreIconsConstants.loadIcon(this, appInfo);
			}
		}
		
		// Nothing is placed when the name is blank or no icon could be obtained, so that slot
		// keeps whatever its layout shows.
		if(configName != null && configName.trim().length() != 0
				&& appInfo != null && appInfo.icon != null)
		{
			// Each constant is tied to one fixed cell, row index first, so CONFIG_R2C3 lands in
			// configIcons[1][2].
			if(configName.compareTo(MoreIconsConstants.CONFIG_R1C1) == 0)
				setIcon(configIcons[0][0], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C2) == 0)
				setIcon(configIcons[0][1], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C3) == 0)
				setIcon(configIcons[0][2], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C4) == 0)
				setIcon(configIcons[0][3], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C5) == 0)
				setIcon(configIcons[0][4], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C6) == 0)
				setIcon(configIcons[0][5], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C7) == 0)
				setIcon(configIcons[0][6], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R1C8) == 0)
				setIcon(configIcons[0][7], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C1) == 0)
				setIcon(configIcons[1][0], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C2) == 0)
				setIcon(configIcons[1][1], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C3) == 0)
				setIcon(configIcons[1][2], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C4) == 0)
				setIcon(configIcons[1][3], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C5) == 0)
				setIcon(configIcons[1][4], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C6) == 0)
				setIcon(configIcons[1][5], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C7) == 0)
				setIcon(configIcons[1][6], appInfo, configName);
			else if(configName.compareTo(MoreIconsConstants.CONFIG_R2C8) == 0)
				setIcon(configIcons[1][7], appInfo, configName);
		}
	}
	
	/**
	 * The slot remembers its name and item, which onIconClick and the option dialogs read later,
	 * and shows the icon.
	 */
	private void setIcon(ConfigIcon configIcon, AppInfo appInfo, String configName)
	{
		configIcon.configName = configName;
		configIcon.appInfo = appInfo;
		configIcon.imageView.setImageDrawable(appInfo.icon);
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Ids come from the DONE_ID to HELP_ID set, which onOptionsItemSelected switches on.
	        boolean result = super.onCreateOptionsMenu(menu);
	        menu.add(0, DONE_ID, 0, "Done").setIcon(
	        		R.drawable.ic_menu_close_clear_cancel);
	        menu.add(0, OPTIONS_ID, 0, "Options").setIcon(
	        		R.drawable.ic_menu_manage);
	        menu.add(0, BACKUP_ID, 0, "Backup").setIcon(
	        		R.drawable.ic_menu_save);
	        menu.add(0, RESTORE_ID, 0, "Restore").setIcon(
	        		R.drawable.ic_menu_revert);
	        menu.add(0, HELP_ID, 0, "Help").setIcon(
	        		R.drawable.ic_menu_help);
	        return result;
	    }
	  
	  /**
	   * Runs on Save or Done just before finish: it gathers stats for this widget, uploads them
	   * and closes the session, in that order.
	   */
	  private void doAnalytics() 
	  {
			Localytics localytics = new Localytics();
			localytics.trackStats(this, appWidgetId);
			Localytics.upload(this);
			Localytics.close();
	  }
	  
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	 {
	        // Done takes the same steps as the Save button. Options, Backup and Restore pass the
	        // widget id and return to onActivityResult, where all three reload label mode and
	        // redraw the grid.
	        switch (item.getItemId())
	        {
	            case DONE_ID:
	                saveSettings(appWidgetId);
	                doAnalytics();
	                finish();
	                break;
	            case OPTIONS_ID:
	            {
	            	log.i("clicked options button");
	    			Intent intent = new Intent(this, OptionsActivity.class);
	    			Bundle b = new Bundle();
				    b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
				    intent.putExtras(b); 	            	
	    			startActivityForResult(intent, MoreIconsConstants.REQUEST_OPTIONS);
	                break;
	            }
	            case BACKUP_ID:
	            {
	    			log.i("clicked backup option");
	    			Intent intent = new Intent(this, ExportActivity.class);
	    			Bundle b = new Bundle();
				    b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
				    intent.putExtras(b); 	            	
	    			startActivityForResult(intent, MoreIconsConstants.REQUEST_BACKUP);
	                break;
	            }
	            case RESTORE_ID:
	            {
	    			log.i("clicked restore option");
	    			Intent intent = new Intent(this, RestoreActivity.class);
	    			Bundle b = new Bundle();
				    b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
				    intent.putExtras(b); 	            	
	    			startActivityForResult(intent, MoreIconsConstants.REQUEST_RESTORE);
	                break;
	            }
	            // Help opens without expecting a result.
	            case HELP_ID:
	            {
	        	   Intent intent = new Intent(this, HelpListActivity.class);
	        	   super.startActivity(intent);
	        	   break;
	            }
	        }

	        return super.onOptionsItemSelected(item);
	    }
	 
	 
	/**
	 * Handles a choice in the open option dialog: clickedId is the row position, which the adapter
	 * turns into an action tag. Most tags store the slot name in tempConfigName and launch a
	 * picker whose result returns to onActivityResult. Clear saves at once, Toggles saves through
	 * its own dialog, and Select New reopens the add menu for the same slot.
	 */
	@Override
	public void onClick(DialogInterface dialog, int clickedId) {
		log.i("# in onClick");
		if(mAdapter == null)
		{
			log.e("Error, mAdapter is null");
		}
		else if(mAdapter.getItem(clickedId) == null)
		{
			log.e("Error, mAdapter.getItem(clickedId) is null");
		}
		else
		{
			// onIconClick sets tempConfigIcon before any option dialog opens, so this is the
			// tapped slot's name.
			String configName = tempConfigIcon.configName;
			int actionTag = ((AddAdapter.ListItem) mAdapter.getItem(clickedId)).actionTag;
			switch(actionTag)
			{
				case CLEAR_ID:
					log.i("clicked CLEAR_ID");
					// Saving PACKAGE_CLEARED with empty names marks the slot as unassigned;
					// displayIcon and showContextMenu then treat it like an empty slot.
					refreshAndSave(MoreIconsConstants.PACKAGE_CLEARED, "", "", configName, null);
					if(tempConfigIcon == null) Log.d("MIW", "tempConfigIcon is null");
					if(tempConfigIcon.imageView == null) Log.d("MIW", "imageView is null");
					tempConfigIcon.imageView.setImageDrawable(getResources().getDrawable(R.drawable.press_here));
					// From here on, refreshAndSave and the complete* methods skip their slot
					// update until another slot is tapped.
					tempConfigIcon = null;
					break;
				case CHANGE_ICON_ID:
					log.i("clicked CHANGE_ICON_ID");
					// The REQUEST_PICK_CUSTOM_ICON branch of onActivityResult reads this name back
					// when the new image arrives.
					tempConfigName = configName;
					BetterCutTabHost betterCut = new BetterCutTabHost();
					betterCut.betterCutFiles(this);
					break;
				case BOOKMARKS_ID:
					log.i("clicked BOOKMARKS_ID");
					tempConfigName = configName;
					Intent bookmarksIntent = new Intent(this, BookmarkListActivity.class);
					startActivityForResult(bookmarksIntent, MoreIconsConstants.REQUEST_PICK_BOOKMARK);
					break;
				case CONTACTS_ID:
					log.i("clicked CONTACTS_ID");
					tempConfigName = configName;
					// From Eclair on, the app's own contact list is opened with a type extra;
					// older systems get the legacy Contacts provider picker.
					if(MoreIconsConstants.isEclair())
					{
						Intent contactsIntent = new Intent(this, ContactListActivity.class);
						Bundle b = new Bundle();
		        		b.putInt(MoreIconsConstants.CONTACT_TYPE, MoreIconsConstants.TYPE_CONTACT);
		        		contactsIntent.putExtras(b);
						startActivityForResult(contactsIntent, MoreIconsConstants.REQUEST_PICK_CONTACT);
					}
					else
					{
						Intent contactIntent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
						startActivityForResult(contactIntent, MoreIconsConstants.REQUEST_PICK_CONTACT);
					}
					break;
				case DIRECTDIAL_ID:
					log.i("clicked DIRECTDIAL_ID");
					tempConfigName = configName;
					if(MoreIconsConstants.isEclair())
					{
						Intent directDial = new Intent(this, ContactListActivity.class);
						Bundle b = new Bundle();
		        		// Dial and SMS both ask for TYPE_PHONE; only the request code tells them
		        		// apart when the result returns.
		        		b.putInt(MoreIconsConstants.CONTACT_TYPE, MoreIconsConstants.TYPE_PHONE);
		        		directDial.putExtras(b);
						startActivityForResult(directDial, MoreIconsConstants.REQUEST_PICK_DIRECTDIAL);
					}
					else
					{
						Intent dialIntent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
						startActivityForResult(dialIntent, MoreIconsConstants.REQUEST_PICK_DIRECTDIAL);
					}
					break;
				case DIRECTSMS_ID:
					log.i("clicked DIRECTSMS_ID");
					tempConfigName = configName;
					if(MoreIconsConstants.isEclair())
					{
						Intent directSms = new Intent(this, ContactListActivity.class);
						Bundle b = new Bundle();
		        		b.putInt(MoreIconsConstants.CONTACT_TYPE, MoreIconsConstants.TYPE_PHONE);
		        		directSms.putExtras(b);
						startActivityForResult(directSms, MoreIconsConstants.REQUEST_PICK_DIRECTSMS);
					}
					else
					{
						Intent smsIntent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
						startActivityForResult(smsIntent, MoreIconsConstants.REQUEST_PICK_DIRECTSMS);
					}
					break;
				case APPS_ID:
					log.i("clicked APPS_ID");
					// The app list is built off the UI thread, and the slot name rides in the
					// picker intent as CONFIG_NAME instead of tempConfigName.
					DialogTask dt = new DialogTask();
					dt.setActivity(this);
					dt.execute(configName);
					break;					
				case SHORTCUTS_ID:
					tempConfigName = configName;
					// The picker's result is passed on to processShortcut.
					pickShortcut(MoreIconsConstants.REQUEST_PICK_SHORTCUT, "Select Shortcut");
					break;
				case TOGGLES_ID:
					log.i("clicked TOGGLES_ID");
					// The save happens later, when the toggle dialog is dismissed.
					handleToggleClicked(configName);
					break;
				case DIRECTEMAIL_ID:
					log.i("clicked DIRECTEMAIL_ID");
					tempConfigName = configName;
					if(MoreIconsConstants.isEclair())
					{
						Intent directEmail = new Intent(this, ContactListActivity.class);
						Bundle b = new Bundle();
						b.putInt(MoreIconsConstants.CONTACT_TYPE, MoreIconsConstants.TYPE_EMAIL);
						directEmail.putExtras(b);
						startActivityForResult(directEmail, MoreIconsConstants.REQUEST_PICK_DIRECTEMAIL);
					}
					else
					{
						Intent emailIntent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
						startActivityForResult(emailIntent, MoreIconsConstants.REQUEST_PICK_DIRECTEMAIL);
					}
					break;
				case SELECT_NEW_ID:
					log.i("clicked SELECT_NEW_ID");
					// Select New opens the add menu even for an occupied slot, and
					// showContextMenuNoIcon builds a fresh mAdapter, which the check below keeps.
					if(tempConfigIcon != null) showContextMenu(tempConfigIcon, true);	
					break;
				case CANCEL_ID:
					break;				
					
			}
			// Any other choice ends this dialog, so its adapter is discarded; after Select New,
			// mAdapter already belongs to the newly shown menu and has to survive for that menu's
			// click.
			if(actionTag != SELECT_NEW_ID)
			{
				mAdapter = null;
			}
		}
	}
	
	 /**
     * Launches the pick-shortcut intent.
     */
    private void pickShortcut(int requestCode, String dialogTitle) {
        Bundle bundle = new Bundle();

        // The name and icon lists add an Applications entry to the picker beside every activity
        // that handles ACTION_CREATE_SHORTCUT; picking that entry returns an intent whose
        // EXTRA_SHORTCUT_NAME is Applications, which processShortcut looks for.
        ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add("Applications");
        bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

        ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
        shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.sym_def_app_icon));
        bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);

        // ACTION_PICK_ACTIVITY returns the chosen activity's intent instead of starting it.
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        pickIntent.putExtra(Intent.EXTRA_TITLE, dialogTitle);
        pickIntent.putExtras(bundle);
        
        startActivityForResult(pickIntent, requestCode);
    }
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.i("# in onActivityResult");
		switch(requestCode)
		{
			case MoreIconsConstants.REQUEST_PICK_APPLICATION:
				// The progress dialog from DialogTask is closed first, whatever the picker
				// returned.
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				
				try
				{
					// A picker left with Back returns null data, which throws here and ends in the
					// catch, leaving the slot unchanged.
					String configName = data.getStringExtra("CONFIG_NAME");
					if(!MoreIconsConstants.isNullOrEmpty(configName))
					{
						log.i("REQUEST_PICK_APPLICATION - configName " + configName);
						completeAddApplicationGoogle(this, configName, data);
					}
				}
				catch(Exception e)
				{
					log.e("Error: Pressed back out of the application list and got a crash", e);
				}
				break;

			case MoreIconsConstants.REQUEST_PICK_SHORTCUT:
				// Runs for every result code; a cancelled pick gives null data, which
				// processShortcut only logs.
				processShortcut(data, MoreIconsConstants.REQUEST_PICK_APPLICATION_GOOGLE, MoreIconsConstants.REQUEST_CREATE_SHORTCUT);
				break;
			case MoreIconsConstants.REQUEST_CREATE_SHORTCUT:
				try
				{
					// The name was set when Shortcuts was chosen, and it is cleared after the
					// attempt whether or not the shortcut was added.
					String configName = tempConfigName;
					if(!MoreIconsConstants.isNullOrEmpty(configName))
					{
						log.i("REQUEST_CREATE_SHORTCUT - configName " + configName);
						completeAddShortcut(this, configName, data);
					}
				}
				catch(Exception e)
				{
					log.e("Error: Pressed back ot of the shortcut list and got a crash", e);
				}
				tempConfigName = null;
				break;
			case MoreIconsConstants.REQUEST_PICK_CONTACT:
				
				// The name is taken and cleared before the result is checked, so a cancelled pick
				// leaves no stale slot name for the next request.
				String configName = tempConfigName;
				tempConfigName = null;
				log.i("REQUEST_PICK_CONTACT - configName " + configName);
				
				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(configName))
				{
					try 
					{
						Uri contactData = data.getData();
						log.i("URI contactData from intent: " + contactData.toString());
						
						// The picked contact's URI string is stored as the activity name, and
						// refreshAndSave loads the title and icon for it through loadAppInfo.
						refreshAndSave(MoreIconsConstants.PACKAGE_CONTACTS, null, contactData.toString(), configName, null);
					}
					catch(Exception e)
					{
						log.e("Error with adding REQUEST_PICK_CONTACT", e);
					}
				}
				
				break;
			case MoreIconsConstants.REQUEST_PICK_DIRECTDIAL:
				
				String dialConfigName = tempConfigName;
				tempConfigName = null;
				log.i("REQUEST_PICK_DIRECTDIAL - configName " + dialConfigName);
				
				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(dialConfigName)) {
					try
					{
						Uri contactData = data.getData();
						log.i("URI contactData from intent: " + contactData.toString());
												
						refreshAndSave(MoreIconsConstants.PACKAGE_DIRECTDIAL, null, 
								contactData.toString(), dialConfigName, null);
					}
					catch(Exception e)
					{
						log.e("Error with adding REQUEST_PICK_DIRECTDIAL", e);
					}
				}
				
				break;
			case MoreIconsConstants.REQUEST_PICK_DIRECTSMS:
				
				String smsConfigName = tempConfigName;
				tempConfigName = null;
				log.i("REQUEST_PICK_DIRECTSMS - configName " + smsConfigName);
				
				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(smsConfigName))
				{
					try
					{
						Uri contactData = data.getData();
						log.i("URI contactData " + contactData.toString());
						refreshAndSave(MoreIconsConstants.PACKAGE_DIRECTSMS, null, 
								contactData.toString(), smsConfigName, null);
					}
					catch(Exception e)
					{
						log.i("Error with adding REQUEST_PICK_DIRECTSMS " + e);
					}
				}
				break;
			case MoreIconsConstants.REQUEST_PICK_DIRECTEMAIL:
				
				String emailConfigName = tempConfigName;
				tempConfigName = null;
				log.i("REQUEST_PICK_DIRECTEMAIL - configName " + emailConfigName);
				
				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(emailConfigName))
				{
					try {
						Uri contactData = data.getData();
						log.i("URI contactData " + contactData.toString());

						refreshAndSave(MoreIconsConstants.PACKAGE_DIRECTEMAIL, null, 
								contactData.toString(), emailConfigName, null);
					} 
					catch(Exception e)
					{
						log.i("Error with adding REQUEST_PICK_DIRECTEMAIL " + e);
					}
				}
				break;
			case MoreIconsConstants.REQUEST_PICK_BOOKMARK:
				
				String bookmarkConfigName = tempConfigName;
				tempConfigName = null;
				log.i("REQUEST_PICK_BOOKMARK - configName " + bookmarkConfigName);
				
				if (resultCode == RESULT_OK && !MoreIconsConstants.isNullOrEmpty(bookmarkConfigName))
				{
					try
					{
						// Title and URL are both required; the icon bytes may be null and go on to
						// generateBookmarkIcon.
						String title = data.getStringExtra(MoreIconsConstants.BOOKMARKS_TITLE);
						String url = data.getStringExtra(MoreIconsConstants.BOOKMARKS_URL);
						byte[] iconByte = data.getByteArrayExtra(MoreIconsConstants.BOOKMARKS_ICON);
						
						if(title != null && url != null)
						{
							refreshAndSave(MoreIconsConstants.PACKAGE_BOOKMARKS, title, 
									url, bookmarkConfigName, iconByte);
						}
					}
					catch(Exception e)
					{
						log.i("Error with adding REQUEST_PICK_BOOKMARK " + e);
					}
				}
				break;
			case MoreIconsConstants.REQUEST_PICK_CUSTOM_ICON:
				
				String iconConfigName = tempConfigName;
				tempConfigName = null;
				log.i("got to REQUEST_PICK_CUSTOM_ICON");
				
				// The new image arrives as bytes under CUSTOM_ICON, and refreshAndSave applies it
				// to the slot's current item, so only the picture changes.
				if(data != null)
				{
					Bundle b = data.getExtras();
					if(b != null)
					{
						byte[] byteArray = b.getByteArray(MoreIconsConstants.CUSTOM_ICON);
						if(byteArray != null)
						{
							log.i("length of byte arrary is " + byteArray.length);
							refreshAndSave(MoreIconsConstants.PACKAGE_CUSTOM_ICON, null, null, iconConfigName, byteArray);
							Localytics.tagEvent(this, Localytics.WIDGET_OPTIONS, "Custom Icon", "1");
						}
					}
				}
				else
				{
					log.i("Returned intent is null");
				}
				break;
			// These screens may change label mode or the stored items, so label mode is reloaded
			// before the grid is redrawn from the database.
			case MoreIconsConstants.REQUEST_OPTIONS:
			case MoreIconsConstants.REQUEST_BACKUP:
			case MoreIconsConstants.REQUEST_RESTORE:
			case MoreIconsConstants.REQUEST_OLD_CONFIG:
				
				log.i("Returned and will refresh Display");
				
				Map<String,Object> preferences = MoreIconsConstants.getPreferences(this, appWidgetId);
				labelMode = (Integer)preferences.get(MoreIconsConstants.LABEL_MODE);
				
				refreshDisplay();
				break;
			case MoreIconsConstants.REQUEST_PICK_APPLICATION_GOOGLE:
				try
				{
					// Reached after the Applications entry of the shortcut picker; the returned
					// component names the chosen launcher activity.
					String applicationConfigName = tempConfigName;
					if(!MoreIconsConstants.isNullOrEmpty(applicationConfigName))
					{
						log.i("REQUEST_PICK_APPLICATION_GOOGLE - configName " + applicationConfigName);
						completeAddApplicationGoogle(this, applicationConfigName, data);
					}
				}
				catch(Exception e)
				{
					log.e("Error: Problem with request_pick_application_google");
				}
				tempConfigName = null;
				break;
		}
	}
	
	/**
	 * Second step of the shortcut flow. If the picker returned the Applications entry, a second
	 * picker of launcher activities opens under requestCodeApplication. Otherwise the returned
	 * intent is the chosen shortcut-creating activity, started under requestCodeShortcut so that
	 * its result carries the shortcut.
	 */
	private void processShortcut(Intent intent, int requestCodeApplication, int requestCodeShortcut) {
        
        final String applications = "Applications";

        if (intent != null) {
            String shortcutName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // Matches the name pickShortcut gave its extra entry.
            if (applications != null && applications.equals(shortcutName)) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                intent.putExtra(Intent.EXTRA_INTENT, mainIntent);

                startActivityForResult(intent, requestCodeApplication);
            } else {
                startActivityForResult(intent, requestCodeShortcut);
            }
        } else {
        	log.e("Error: intent is null in processShortcut");
        }
    }
	
	/**
	 * Icon order: a bitmap extra, made into a thumbnail, then an icon resource from the shortcut's
	 * package, then the default activity icon, made a bitmap icon. A failed resource lookup is
	 * dropped silently and ends at the default.
	 */
	private AppInfo infoFromShortcutIntent(Context context, Intent data) {
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Drawable icon = null;
        
        if (bitmap != null) {
            // Resize the icon
            icon = new BitmapDrawable(BitmapUtilities.createBitmapThumbnail(bitmap, context));
        } else {
            Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extra != null && extra instanceof Intent.ShortcutIconResource) {
                try {
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
                    final PackageManager packageManager = context.getPackageManager();
                    Resources resources = packageManager.getResourcesForApplication(
                            iconResource.packageName);
                    // ShortcutIconResource.resourceName is a fully qualified name, so no default
                    // type or package is passed.
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    icon = resources.getDrawable(id);
                } catch (Exception e) {
                }
            }
        }

        if (icon == null) {
            icon = new IconResizer(context).createIconThumbnail(context.getPackageManager().getDefaultActivityIcon());
        }
        
        // With labels on, generateIconLabel draws the shortcut name into the icon, working from
        // its bitmap.
        if(labelMode == MoreIconsConstants.LABEL_MODE_ON)
        {
        	icon = MoreIconsConstants.generateIconLabel(this, name, ((BitmapDrawable)icon).getBitmap());
        }
        
        AppInfo info = new AppInfo();
        info.icon = icon;
        info.title = name;
        // The intent is null when the result lacks EXTRA_SHORTCUT_INTENT, and completeAddShortcut
        // then gives up.
        info.intent = intent;
        
        return info;
    }
	
	/**
	 * Resolves the picked launcher activity to a title, a launch intent and an icon; returns null
	 * when the package manager cannot find the activity.
	 */
	private AppInfo infoFromApplicationIntent(Context context, Intent data) {
        ComponentName component = data.getComponent();
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo info = null;

        try {
            info = packageManager.getActivityInfo(component, 0 /* no flags */);
        } catch (PackageManager.NameNotFoundException e) {
        	log.e("Couldn't find ActivityInfo for selected application",  e);
        }

        AppInfo itemInfo = null;
        
        if (info != null) {
            itemInfo = new AppInfo();
            itemInfo.title = info.loadLabel(packageManager);
            // Falls back to the activity class name when there is no label.
            if (itemInfo.title == null) {
                itemInfo.title = info.name;
            }
            // The launch flags start the item in a task of its own and reset that task when it is
            // brought forward, as a launcher does.
            itemInfo.setActivity(component, Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            itemInfo.icon = info.loadIcon(packageManager);
        }
        
        return itemInfo;
    }
	
	private void handleToggleClicked(String configName)
	{
		log.i("# in handleToggleClicked");
		// A list click only records the label. The save happens in the dismiss listener, which
		// runs after a click closes the dialog and also when the dialog is cancelled, when the
		// label is still null and nothing is saved.
		toggleItemPicked = null;
		toggleConfig = configName;
		// These labels must exactly match the strings compared in the dismiss listener, because
		// that comparison is how a label becomes a package constant.
		final CharSequence[] items = {	"Auto Rotate", "Brightness",				
										"Bluetooth Toggle", "4G Toggle (HTC Evo)",
										"Battery Meter", 
										"GPS Toggle", 
										"Wifi Toggle",
										"Vibrate Mode",
										"Silent Mode", 
										"Airplane Mode"
										};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick a Toggle");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	toggleItemPicked = items[item].toString();
            }
        });
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(toggleItemPicked != null && toggleItemPicked.compareTo("") != 0)
				{
					String appName = toggleItemPicked;
					String packageName = null;
					
					if(toggleItemPicked.compareTo("GPS Toggle") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_GPS;
					}
					else if(toggleItemPicked.compareTo("Battery Meter") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_BATTERY;
					}
					else if(toggleItemPicked.compareTo("Wifi Toggle") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_WIFI;
					}
					else if(toggleItemPicked.compareTo("Vibrate Mode") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_VIBRATE;
					}
					else if(toggleItemPicked.compareTo("Silent Mode") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_SILENT;
					}
					else if(toggleItemPicked.compareTo("Airplane Mode") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_AIRPLANE;
					}
					else if(toggleItemPicked.compareTo("Bluetooth Toggle") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_BLUETOOTH;
					}
					else if(toggleItemPicked.compareTo("Brightness") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_BRIGHTNESS;
					}
					else if(toggleItemPicked.compareTo("Auto Rotate") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_AUTOROTATE;
					}
					else if(toggleItemPicked.compareTo("4G Toggle (HTC Evo)") == 0)
					{
						packageName = MoreIconsConstants.PACKAGE_WIMAX;
					}
					
					// The label is saved as the app name with an empty activity name; for example,
					// Wifi Toggle is saved as PACKAGE_WIFI under the slot held in toggleConfig.
					refreshAndSave(packageName, appName, "", toggleConfig, null);
			        
					toggleItemPicked = null;
					toggleConfig = null;
				}
			}
		});
        alert.show();
	}
	
	/**
	 * Turns a created shortcut into a slot item: the shortcut's launch intent is stored as a URI
	 * string in activityName, marked PACKAGE_SHORTCUT, with a resized icon. It returns silently
	 * unless a slot is selected and the result yields an icon, a title and an intent.
	 */
	private void completeAddShortcut(Context context, String configName, Intent data) {
		
		log.i("# in completeAddShortcut");
        IconResizer mIconResizer = new IconResizer(context);
		
		AppInfo appInfo = null;
		if(tempConfigIcon == null || data == null)
		{
			return;
		}
		appInfo = infoFromShortcutIntent(this, data);
		if(appInfo == null || appInfo.icon == null || appInfo.title == null || appInfo.intent == null)
		{
			return;
		}

	    // toURI serialises the whole intent, extras included, into one string.
	    String uri = appInfo.intent.toURI();
		if(MoreIconsConstants.isNullOrEmpty(uri))
			return;
		
	    AppInfo newAppInfo = new AppInfo();
	    newAppInfo.packageName = MoreIconsConstants.PACKAGE_SHORTCUT;
	    newAppInfo.activityName = uri;
	    newAppInfo.title = appInfo.title;
	    newAppInfo.icon = mIconResizer.createIconThumbnail(appInfo.icon);
	    tempConfigIcon.appInfo = newAppInfo;
	    tempConfigIcon.imageView.setImageDrawable(newAppInfo.icon);
	    MoreIconsConstants.savePackage(this, appWidgetId, configName, newAppInfo);
    }
	
	/**
	 * Same steps as completeAddShortcut for a picked launcher activity, marked
	 * PACKAGE_APPLICATION; the stored URI is that of the intent built by setActivity.
	 */
	private void completeAddApplicationGoogle(Context context, String configName, Intent data) {
		
		log.i("# in completeAddApplicationGoogle");
        IconResizer mIconResizer = new IconResizer(context);
		
		AppInfo appInfo = null;
		if(tempConfigIcon == null || data == null)
		{
			return;
		}
		appInfo = infoFromApplicationIntent(this, data);
		if(appInfo == null || appInfo.icon == null || appInfo.title == null || appInfo.intent == null)
		{
			return;
		}

        String uri = appInfo.intent.toURI();
		if(MoreIconsConstants.isNullOrEmpty(uri))
			return;
		
        AppInfo newAppInfo = new AppInfo();
        newAppInfo.packageName = MoreIconsConstants.PACKAGE_APPLICATION;
        newAppInfo.activityName = uri;
        newAppInfo.title = appInfo.title;
        newAppInfo.icon = mIconResizer.createIconThumbnail(appInfo.icon);
        tempConfigIcon.appInfo = newAppInfo;
        tempConfigIcon.imageView.setImageDrawable(newAppInfo.icon);
        MoreIconsConstants.savePackage(this, appWidgetId, configName, newAppInfo);
    }
	
	/**
	 * Builds the slot item for a package marker and saves it into tempConfigIcon and the database
	 * under appWidgetId. Bookmarks get an icon generated from title and bytes; a custom icon
	 * replaces the picture of the slot's current item; any other marker is loaded by loadAppInfo
	 * from package and activity name using labelMode. A blank configName changes nothing.
	 */
	public void refreshAndSave(String packageName, String appName, 
			String activityName, String configName, byte[] iconByte)
	{
		log.i("# in refreshAndSave");
		if(MoreIconsConstants.isNullOrEmpty(configName))
		{
			log.i("configName is null or empty");
		}
		else
		{
			AppInfo appInfo = null;
			
			if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS))
			{
				log.i("creating appInfo from bookmark info");
				appInfo = new AppInfo();
				appInfo.packageName = MoreIconsConstants.PACKAGE_BOOKMARKS;
				appInfo.activityName = activityName;
				appInfo.title = appName;
				appInfo.icon = MoreIconsConstants.generateBookmarkIcon(this, appName, iconByte);
			}
			else if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CUSTOM_ICON))
			{
				// Without a current item in the slot the custom icon is dropped, because appInfo
				// stays null and the save below is skipped.
				if(tempConfigIcon != null && tempConfigIcon.appInfo != null)
				{
					appInfo = tempConfigIcon.appInfo;
					// BitmapFactory returns null for bytes it cannot decode.
					Bitmap newIcon = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);
					appInfo.icon = new BitmapDrawable(newIcon);
				}
			}
			else
			{
				// appName is replaced by the loaded title whenever there is one.
				appInfo = MoreIconsConstants.loadAppInfo(this, packageName, activityName, labelMode);
				if(appInfo != null && appInfo.title != null)
				{
	            	appName = appInfo.title.toString();
				}
			}
			
			if(MoreIconsConstants.isNullOrEmpty(appName))
			{
				log.i("No app name, using Empty");
			}
			
			// For the four contact-based markers, loadAppInfo has to return an item with a title,
			// since that title is read directly here.
			if(MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS)
					|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL)
					|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS)
					|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL))
			{
				//contact based actions take their name from the loaded info
				appName = appInfo.title.toString();
				log.i("App name from Contacts - App name is " + appName);
			}
			
			// Nothing is saved when no slot is selected or no item was built; the image changes
			// only when the item has an icon, but the item is saved either way.
			if(tempConfigIcon != null && appInfo != null)
			{
				tempConfigIcon.appInfo = appInfo;
				if(tempConfigIcon.appInfo.icon != null)
				{
					tempConfigIcon.imageView.setImageDrawable(appInfo.icon);
				}
				MoreIconsConstants.savePackage(this, appWidgetId, configName, appInfo);
			}
		}
	}

	/**
	 * Handles taps in two separately guarded passes, bottom buttons first and slot buttons second,
	 * so an exception from Save, Help or Options does not stop the slot scan.
	 */
	@Override
	public void onClick(View v) {
		
		try
		{
			if(v == btnSave)
			{
				saveSettings(appWidgetId);
				doAnalytics();
				finish();
			}
			else if(v == btnHelp)
			{
	    	   Intent intent = new Intent(this, HelpListActivity.class);
	    	   super.startActivity(intent);
			}
			else if(v == btnOptions)
			{

	            	log.i("clicked options button");
	            	Intent intent = new Intent(this, OptionsActivity.class);
	            	Bundle b = new Bundle();
				    b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
				    intent.putExtras(b); 	            	
	            	startActivityForResult(intent, MoreIconsConstants.REQUEST_OPTIONS);
			}
		}
		catch(Exception e)
		{
			log.e("Settings Error", e);
		}
		try 
		{
			// Slot buttons are found by reference across the whole grid, and the match hands its
			// slot to onIconClick.
			for(int row = 0; row < totalRows; row++)
			{
				for(int col = 0; col < totalCols; col++)
				{
					if(configIcons[row][col] == null)
					{
						log.e("Error: configIcon is null for row " + row + " col " + col);
					}
					else
					{
						if(v == configIcons[row][col].imageButton)
						{
							Log.d("MIW", "Clicked on icon in row/col " + row + " " + col);
							onIconClick(v, configIcons[row][col]);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			log.e("Problem checking buttons in settings", e);
		}
		
	}
	
	/**
	 * Per-slot state: the views bound in createHelper plus the name and item filled in by setIcon;
	 * appInfo and configName stay null until displayIcon has placed an item.
	 */
	private class ConfigIcon
	{
		public AppInfo appInfo = null;
		public String configName = null;
		public ImageView imageView = null;
		public ImageButton imageButton = null;
	}
		
	//Icon Click
	private void onIconClick(View v, ConfigIcon configIcon)
	{
		log.i("# in onIconClick");
		if(configIcon != null)
		{
			// A 25 ms buzz when vibrate mode is on.
			if(vibrateMode)
			{
				Vibrator vb = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				long milliseconds = 25;
				vb.vibrate(milliseconds);
			}
			// configIcon.appInfo is read directly, so the slot must already have passed through
			// setIcon.
			String packageName = configIcon.appInfo.packageName;
			log.i("packageName is " + packageName);
			
			// Stored before any dialog opens, so Select New, Clear and every picker result act on
			// this slot.
			tempConfigIcon = configIcon;
			if(tempConfigIcon == null) Log.d("MIW", "onIconClick - tempConfigIcon is null");
			if(tempConfigIcon.imageView == null) Log.d("MIW", "onIconClick - imageView is null");
			// The PACKAGE_CONFIG slot shows a warning first; Ok continues to its menu, and Cancel
			// forgets the slot.
			if(packageName != null && MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.warning_string)
				       .setTitle("Important!")
				       .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                showContextMenu(tempConfigIcon, false);
				                dialog.dismiss();
				           }
				       })
				       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   tempConfigIcon = null;
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
	        else
	        {
	            showContextMenu(tempConfigIcon, false);
	        }
		}
	}
	
	/**
	 * An occupied slot, meaning its package is set and is not PACKAGE_CLEARED, gets the icon menu
	 * unless forceMainMenu is set; an empty or cleared slot, or a Select New request, gets the add
	 * menu. The dialog is kept in alertDialog, and its clicks go to onClick(DialogInterface, int).
	 */
	private void showContextMenu(ConfigIcon mConfigIcon, boolean forceMainMenu)
    {
		log.i("# in showContextMenu");
		
	    AlertDialog.Builder builder = null;
	    if(!forceMainMenu && mConfigIcon != null && mConfigIcon.appInfo != null 
        		&& mConfigIcon.appInfo.packageName != null && !mConfigIcon.appInfo.packageName.equals(MoreIconsConstants.PACKAGE_CLEARED))
	    {
	    	builder = showContextMenuForIcon(mConfigIcon);
        }
        else
        {
        	builder = showContextMenuNoIcon(mConfigIcon);
        }
	    
	    if(builder != null)
	    {
	    	alertDialog = builder.create();
	    	alertDialog.show();
	    }
    }

	/**
	 * Builds the occupied-slot menu: Select New, Clear Icon, Change Icon for items whose picture
	 * may be swapped, then Return, each with its action tag.
	 */
	private AlertDialog.Builder showContextMenuForIcon(ConfigIcon mConfigIcon)
	{
		log.i("# in showContextMenuForIcon");
		    	
		mAdapter = new AddAdapter(this);
	    	
    	//select new icon
    	//clear icon
    	//change icon
    	//return

    	mAdapter.addMenuItem("Select New", R.drawable.select_new_icon, SELECT_NEW_ID);
		if(mConfigIcon != null && mConfigIcon.appInfo != null 
        		&& mConfigIcon.appInfo.packageName != null 
        		&& !mConfigIcon.appInfo.packageName.equals(MoreIconsConstants.PACKAGE_CLEARED))
		{
			mAdapter.addMenuItem("Clear Icon", R.drawable.ic_menu_delete, CLEAR_ID);
		}
		if(mConfigIcon != null && mConfigIcon.appInfo != null 
        		&& mConfigIcon.appInfo.packageName != null)
		{
			// Change Icon stays available for markers not in the list below, such as applications,
			// shortcuts, bookmarks and the direct dial, SMS and email items.
			String packageName = mConfigIcon.appInfo.packageName;
			//only icons that are not internal items or toggles can be changed
			if(!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE)
					&& !MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE))
			{
				mAdapter.addMenuItem("Change Icon", R.drawable.bettercut_icon, CHANGE_ICON_ID);
			}
		}
		mAdapter.addMenuItem("Return", R.drawable.ic_menu_revert, CANCEL_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Icon Options");
    	if(mConfigIcon != null && mConfigIcon.appInfo != null && 
    			mConfigIcon.appInfo.packageName != null && 
    			!mConfigIcon.appInfo.packageName.equals(MoreIconsConstants.PACKAGE_CLEARED) && 
    			mConfigIcon.appInfo.icon != null && mConfigIcon.appInfo.title != null)
    	{
    		builder.setTitle(mConfigIcon.appInfo.title);
    		// The header shows the item title and a 48 by 48 copy of its icon; the icon is cast to
    		// BitmapDrawable, so items shown here need bitmap icons.
    		Bitmap bitmap = MoreIconsConstants.resizeBitmap(this, 48, 48, ((BitmapDrawable)mConfigIcon.appInfo.icon).getBitmap());    		
    		if(bitmap != null)
    		{
    			builder.setIcon(new BitmapDrawable(bitmap));
    		}
    	}
    	// The activity itself handles clicks on the adapter rows.
    	builder.setAdapter(mAdapter, this); 
    	builder.setInverseBackgroundForced(true); 
    	return builder;
	}
	
	/**
	 * Builds the add menu of item sources; Direct Email appears only when isEclair holds, and Do
	 * Nothing carries CANCEL_ID, so choosing it just closes the dialog.
	 */
	private AlertDialog.Builder showContextMenuNoIcon(ConfigIcon mConfigIcon)
	{
		log.i("# in showContextMenuNoIcon");
		mAdapter = new AddAdapter(this);
		mAdapter.addMenuItem("Applications", R.drawable.sym_def_app_icon, APPS_ID);
		mAdapter.addMenuItem("Shortcuts", R.drawable.shortcut_icon, SHORTCUTS_ID);
		mAdapter.addMenuItem("System Toggles", R.drawable.ic_launcher_settings, TOGGLES_ID);
		mAdapter.addMenuItem("Contacts", R.drawable.ic_launcher_contacts, CONTACTS_ID);
		mAdapter.addMenuItem("Direct Dial", R.drawable.sym_action_call, DIRECTDIAL_ID);    	
		mAdapter.addMenuItem("Direct Message", R.drawable.ic_menu_start_conversation, DIRECTSMS_ID);
		if(MoreIconsConstants.isEclair())
			mAdapter.addMenuItem("Direct Email", R.drawable.sym_action_email, DIRECTEMAIL_ID);
		mAdapter.addMenuItem("Bookmarks", R.drawable.bookmarks_small, BOOKMARKS_ID);
		mAdapter.addMenuItem("Do Nothing", R.drawable.ic_menu_revert, CANCEL_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle("Add new Icon"); 
		builder.setAdapter(mAdapter, this); 
		builder.setInverseBackgroundForced(true);
		return builder;
	}
	
    /**
     * Back saves like Done, marking the widget configured and scheduling its update, then lets the
     * platform finish the activity; this path skips the analytics upload.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			saveSettings(this.appWidgetId);
		}
		return super.onKeyDown(keyCode, event);
	}

    private void saveSettings(int appWidgetId)
	{	
		log.i("# in saveSettings");
		// Save, Done and Back all come here, so the host keeps the widget once any of them is used.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		// Clearing the cached app list makes the next Applications pick query the package manager
		// again.
		MoreIconsConstants.APP_LIST = null;
		int tmpAppWidgetId = appWidgetId;
		try
		{
			Context context = this;
			SharedPreferences.Editor editor = context.getSharedPreferences(
		    		MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
			// With doSprintHeroFix, the configured flag and the recent backup are keyed by the
			// stored layout value rather than the widget id, the same key refreshDisplay reads
			// with.
			if(MoreIconsConstants.doSprintHeroFix(context))
			{
				Map<String, Object> launcherPreferences = MoreIconsConstants.getPreferences(this, appWidgetId);
				int launcherLayout = (Integer) launcherPreferences.get(MoreIconsConstants.CONFIG_LAYOUT);
				log.i("SprintHeroFix - using layout " + launcherLayout + " for appWidgetId " + appWidgetId);
				tmpAppWidgetId = launcherLayout;			
			}
			// CONFIGURED is a format string filled with the id, so each widget has its own flag.
			editor.putBoolean(String.format(MoreIconsConstants.CONFIGURED, tmpAppWidgetId), true);
			editor.commit();
			
			saveRecentXml(tmpAppWidgetId);
		}
		catch(Exception e)
		{
			log.e("Error: Problem saving settings ", e);
		}
		
		Intent moreIconsIntent;
		// Picks the provider class for the layout; any value not listed, the one-by-one layout
		// included, goes to OneByOne.
		if(layout == MoreIconsConstants.LAYOUT_TWOBYONE)
		{
			moreIconsIntent = new Intent(this, TwoByOne.class);
		}
		else if(layout == MoreIconsConstants.LAYOUT_ONEBYTWO)
		{
			moreIconsIntent = new Intent(this, OneByTwo.class);
		}
		else if(layout == MoreIconsConstants.LAYOUT_THREEBYONE)
		{
			moreIconsIntent = new Intent(this, ThreeByOne.class);
		}
		else if(layout == MoreIconsConstants.LAYOUT_ONEBYTHREE)
		{
			moreIconsIntent = new Intent(this, OneByThree.class);
		}
		else if(layout == MoreIconsConstants.LAYOUT_FOURBYONE)
		{
			moreIconsIntent = new Intent(this, FourByOne.class);
		}
		else if(layout == MoreIconsConstants.LAYOUT_ONEBYFOUR)
		{
			moreIconsIntent = new Intent(this, OneByFour.class);
		}
		else
		{
			moreIconsIntent = new Intent(this, OneByOne.class);
		}
		log.i("going to update widget with id " + appWidgetId);
		moreIconsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		moreIconsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		moreIconsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}); 
	    // The per-widget data URI makes each widget's broadcast a distinct PendingIntent; with
	    // request code 0 and no data, FLAG_UPDATE_CURRENT would reuse one PendingIntent for all
	    // widgets and only replace its extras.
	    moreIconsIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + 
	    		"://widget/refresh/"), String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(this, 0, 
				moreIconsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE); 
	    // An RTC alarm set to the current time fires at once, delivering ACTION_APPWIDGET_UPDATE
	    // with this single id to the provider.
	    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), newPending);
	}
    
    /**
     * Writes this widget's settings to Recent-<id>.zip in DATA_FOLDER, replacing any older copy,
     * then prunes the folder to the newest RECENT_BACKUPS_TO_KEEP entries; for widget 12 the file
     * is Recent-12.zip.
     */
    private void saveRecentXml(int appWidgetId)
	{	
    	int tmpAppWidgetId = appWidgetId;
		log.i("# in saveRecentXml");
		File dir = new File(MoreIconsConstants.DATA_FOLDER);
		// Only one directory level is created; if mkdir fails, a toast is shown and nothing is
		// saved.
		if (!dir.exists()) 
		{
			if (dir.mkdir()) 
			{
				log.i("Created directory " + dir.getName());
			} 
			else 
			{
				log.e("Error creating folder /data/data/com.fenvivel.moreiconswidget/RecentBackups"); 
				Toast toast = Toast.makeText(this, "Error, couldn't make directory on SD card", Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		if(dir.exists())
		{
			File file = new File(MoreIconsConstants.DATA_FOLDER + "/Recent-" + 
					tmpAppWidgetId +
					".zip");
			// The old copy is deleted so the archive is written fresh; if the delete fails, the
			// save is skipped.
			if(file.exists())
			{
				if(!file.delete())
				{
					log.e("Error: Problem deleting the file " + file.getName());
				}
				
			}
			if(!file.exists())
			{
				log.i("Going to save recent widget settings");
				XMLUtils xu = new XMLUtils();
				xu.saveSettings(this, tmpAppWidgetId, file);

				// newest files first
				final Comparator<File> COMPARATOR = new Comparator<File>()
				{
					// Orders by modification time, newest first; equal times compare equal.
					public int compare(File f1, File f2)
					{
						long v1 = f1.lastModified();
						long v2 = f2.lastModified();
						
						if(v1 > v2) return -1;
						if(v1 < v2) return 1;
						return 0;
					}
				};
				
				// keep only the 20 most recent backups
				File[] files = dir.listFiles();
				// listFiles counts every entry in the folder, not only this widget's archives.
				// With a limit of N and N+3 files, the three oldest are deleted; directories count
				// toward the limit but are never removed.
				if(files.length > MoreIconsConstants.RECENT_BACKUPS_TO_KEEP)
				{
					Arrays.sort(files, COMPARATOR);
					for(int i = MoreIconsConstants.RECENT_BACKUPS_TO_KEEP; i < files.length; i++)
					{
						File tmpFile = files[i];
						if(tmpFile.exists() && tmpFile.isFile())
						{
							log.e("Deleted file " + tmpFile.getName());
							tmpFile.delete();
						}
					}
				}		
			}
		}
	}
    
	//LICENSING
	private void recordLicense(int authCode)
	{
		// Codes come from MyLicenseCheckerCallback: 1 for allow, 2 for dontAllow, 3 for
		// applicationError. They are reported as 1, 0 and 2, and the last two also set the
		// UNLICENSED flag on the analytics helper.
		log.i("# in recordLicense");
        String auth = "1";
        switch(authCode)
        {
        	case 2: 
            	auth = "0";
            	Localytics.UNLICENSED = true;
            	break;
        	case 3:
                auth = "2";
            	Localytics.UNLICENSED = true;
            	break;
			default:
        		break;
        }
        log.i("License authorization is: " + auth);
        Localytics.tagEvent(this, "Widget Options", "Authorized", auth);
	}
	
	/**
	 * Shows a text resource in a scroll view with web addresses turned into links and a single
	 * button that only closes the dialog; onCreate uses it for the version notes.
	 */
	private void showDialog(String title, String button, int textId)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		Resources r = getResources();
		TextView tv = new TextView(this);
		tv.setPadding(5, 5, 5, 5);
		tv.setVerticalScrollBarEnabled(true);
		tv.setTextSize(14.0f);
		SpannableString link = new SpannableString(r.getString(textId));
		Linkify.addLinks(link, Linkify.WEB_URLS);
		tv.setText(link);
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		dialogBuilder.setView(sv);
		dialogBuilder.setNegativeButton(button, null);
		dialogBuilder.create();
		dialogBuilder.show();
	}
	
	/**
	 * Receives the license answer, which can arrive after the activity has begun finishing; in
	 * that case nothing is recorded.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow() {

			log.i("License: allow");
			
			if (isFinishing()) {
		    	// Don't update UI if Activity is finishing.
		    	return;
			}
			recordLicense(1);
		}

		@Override
		public void dontAllow() {
			
			log.i("License: dont allow");
			
			if (isFinishing()) {
		    	// Don't update UI if Activity is finishing.
		    	return;
			}
			recordLicense(2);
		}

		@Override
		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			log.i("License: application error - " + errorCode);
			
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			recordLicense(3);
		}
	}
	
	/**
	 * Loads the launcher app list in the background behind a progress dialog, then opens
	 * ActivityPicker under REQUEST_PICK_APPLICATION; setActivity has to be called before execute,
	 * because doInBackground uses activity.
	 */
	private class DialogTask extends AsyncTask<String, Void, Void>
	{
		Activity activity = null;
		public void setActivity(Activity act)
		{
			activity = act;
		}
		
		@Override
		protected void onPreExecute() 
		{    
			log.i("loading progress dialog");
	        // Stored in the outer field so onActivityResult can dismiss it when the picker
	        // returns.
	        progressDialog = new ProgressDialog(MoreIconsConfig.this);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setMessage("Loading the application list...");
	        // Not cancellable, so the user waits for the list to finish loading.
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	    }
	
		@Override
		protected Void doInBackground(String... params) {
			
			log.i("starting app list intent");
			
			final String configName = params[0];
			
	        final Intent main = new Intent(Intent.ACTION_MAIN, null);
			main.addCategory(Intent.CATEGORY_LAUNCHER);

			// The slot name travels inside the query intent, and onActivityResult reads
			// CONFIG_NAME from the returned data.
			main.putExtra("CONFIG_NAME", configName);
			
			// Fills MoreIconsConstants.APP_LIST before the picker opens.
			makeListItems(main);
			
			Intent appsIntent = new Intent(activity, ActivityPicker.class);
			appsIntent.putExtra(Intent.EXTRA_INTENT, main);
			activity.startActivityForResult(appsIntent, MoreIconsConstants.REQUEST_PICK_APPLICATION);

			return null;
		}
		
		public void makeListItems(Intent mIntent) {
			
			// The list is a static cache built once and reused until saveSettings clears it; reuse
			// skips the query and all progress updates.
			if(MoreIconsConstants.APP_LIST == null)
			{
				log.i("loading app list items into APP_LIST");
				List<ResolveInfo> list = onQueryPackageManager(mIntent);
				int listSize = list.size();
				if(progressDialog != null)
				{
					// Progress runs from 0 to listSize minus 1 against a maximum of listSize.
					progressDialog.setMax(listSize);
				}
	            List<LauncherActivity.ListItem> result = new LinkedList<LauncherActivity.ListItem>();

	            PackageManager packageManager = activity.getPackageManager();

	            // Create ListItems for them
	    		IconResizer mIconResizer = new IconResizer(MoreIconsConfig.this);
	            for(int i = 0; i < listSize; i++) {
	                ResolveInfo resolveInfo = list.get(i);
	                LauncherActivity.ListItem item = new LauncherActivity.ListItem(packageManager, resolveInfo, mIconResizer);
	                // Each item is inserted in label order, an insertion sort whose work grows
	                // with the square of the app count.
	                addAndSort(item, result, packageManager);
	                if(progressDialog != null)
	    			{
	                	progressDialog.setProgress(i);
	    			}
	            }
			
	            // Published as a read-only view.
	            MoreIconsConstants.APP_LIST = Collections.unmodifiableList(result);
			}
			else
			{
				log.i("No need to reload, APP_LIST is not null");
			}
		}
				
		// Inserts the item so the list stays ordered by label
		private void addAndSort(LauncherActivity.ListItem add, List<LauncherActivity.ListItem> appList, PackageManager pm) {
	        if(add == null || add.resolveInfo == null) return;

	        String addName = add.resolveInfo.loadLabel(pm).toString();
	        int position = 0;

	        // Stops at the first item whose label sorts after the new one, ignoring case, so equal
	        // labels go after existing ones; adding browser to [Alarm, Camera] passes Alarm, stops
	        // at Camera and gives [Alarm, browser, Camera]. Items without resolveInfo are passed
	        // over but still advance the position.
	        for (LauncherActivity.ListItem item : appList) {
	            if(item != null && item.resolveInfo != null){
	                String itemName = item.resolveInfo.loadLabel(pm).toString();
	                if (addName.compareToIgnoreCase(itemName) < 0) {
	                    break;
	                }
	            }
	            position++;
	        }

	        appList.add(position, add);
	    }
			
	    /**
	     * Flags 0: returns every activity matching the launcher query.
	     */
	    protected List<ResolveInfo> onQueryPackageManager(Intent queryIntent) {
	        return activity.getPackageManager().queryIntentActivities(queryIntent, 0);
	    }
	}
}
