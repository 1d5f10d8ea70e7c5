/*
 * Holds the shared constants and static helpers for a home-screen icon widget: preference key
 * patterns, marker strings that stand in the packageName field for entries that are not real apps,
 * layout and request codes, and routines that build icons, read settings and refresh widgets.
 * Per-widget settings are read from one SharedPreferences file into a map keyed by the key
 * patterns themselves. Slot entries are saved to SQLDatabase and rebuilt into AppInfo objects by
 * loadAppInfo and loadIcon. The global SprintHeroFix flag changes the id used in storage keys from
 * the widget id to the widget's layout code, and getPreferences, setVersion, savePackage and
 * updateWidgets all check it. Refreshes are sent as update broadcasts scheduled through
 * AlarmManager.
 */
package com.fenvivel.moreiconswidget.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.util.Log;

import com.fenvivel.moreiconswidget.FourByOne;
import com.fenvivel.moreiconswidget.LauncherActivity;
import com.fenvivel.moreiconswidget.OneByFour;
import com.fenvivel.moreiconswidget.OneByOne;
import com.fenvivel.moreiconswidget.OneByThree;
import com.fenvivel.moreiconswidget.OneByTwo;
import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.ThreeByOne;
import com.fenvivel.moreiconswidget.TwoByOne;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.utils.ContactsReflection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoreIconsConstants {
	
	/**
	 * LOGGING_ENABLED is a compile-time constant, so its value is inlined here even though it is
	 * declared on the next line.
	 */
	public static final AndLogger log = new AndLogger("MIW - MoreIconsConstants").setLoggingEnabled(MoreIconsConstants.LOGGING_ENABLED);
	public static final boolean LOGGING_ENABLED = false;
	
	public static final boolean USER_LOGGING_ENABLED = false;
	
	public static final String VERSION = "3.4";
	
	public static final String ACTION_UPDATE_ALL = "com.fenvivel.moreiconswidget.UPDATE_ALL";
	
	/**
	 * Backups go to a fixed external path; the next constant is a fixed path inside the app's
	 * private data directory.
	 */
	public static final String SDCARD_FOLDER = "/sdcard/MoreIconsBackup";
	public static final String DATA_FOLDER = "/data/data/com.fenvivel.moreiconswidget/RecentBackups";
	
	public static final int RECENT_BACKUPS_TO_KEEP = 20;
	
	/**
	 * Keys used to pass a package name, activity name and widget id between components.
	 */
	public static final String PACKAGE = "PACKAGE";
	public static final String ACTIVITY = "ACTIVITY";
	public static final String APPWIDGETID = "APP_WIDGET_ID";
	public static final String CUSTOM_ICON = "custom_icon";
	/**
	 * Scheme of the per-widget data URI built in updateOneWidget, which keeps each widget's
	 * refresh intent distinct.
	 */
	public static final String URI_SCHEME = "moreicons_widget";
	
	/**
	 * API level compared against Build.VERSION.SDK in isEclair; at or above it, contact photos are
	 * loaded through ContactsReflection.
	 */
	public static final int ECLAIR_SDK_VERSION = 5;
	
	public static List<LauncherActivity.ListItem> APP_LIST;
	
	/**
	 * Stays null until loadBlankBitmap has run.
	 */
	public static Bitmap BLANK_BITMAP;
	
	/**
	 * Content URI and column names used to query browser bookmarks.
	 */
	public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	public static final String BOOKMARKS_TITLE = "title";
	public static final String BOOKMARKS_URL = "url";
	public static final String BOOKMARKS_ICON = "icon";
	
	/**
	 * Size of the icon grid: 2 rows by 8 columns, which fixes the dimensions of iconConfigArray.
	 */
	public static final int MAX_ROWS = 2;
	public static final int MAX_COLS = 8;
	
	/**
	 * Marker values stored in AppInfo.packageName to tag entries that are not launchable packages;
	 * savePackage, loadIcon, loadAppInfo and legacyAppStyleConvert branch on them with exact
	 * string comparison.
	 */
	public static final String PACKAGE_CONFIG = "com.fenvivel.moreiconswidget.CONFIG";
	public static final String PACKAGE_ERROR = "com.fenvivel.moreiconswidget.ERROR";
	public static final String PACKAGE_CLEARED = "com.fenvivel.moreiconswidget.CLEARED";
	public static final String PACKAGE_APPLICATION = "com.fenvivel.moreiconswidget.APPLICATION";
	public static final String PACKAGE_SHORTCUT = "com.fenvivel.moreiconswidget.SHORTCUT";
	public static final String PACKAGE_CONTACTS = "com.fenvivel.moreiconswidget.CONTACTS";	
	public static final String PACKAGE_DIRECTDIAL = "com.fenvivel.moreiconswidget.DIRECTDIAL";	
	public static final String PACKAGE_DIRECTSMS = "com.fenvivel.moreiconswidget.DIRECTSMS";	
	public static final String PACKAGE_DIRECTEMAIL = "com.fenvivel.moreiconswidget.DIRECTEMAIL";	
	public static final String PACKAGE_BOOKMARKS = "com.fenvivel.moreiconswidget.BOOKMARKS";	
	public static final String PACKAGE_CUSTOM_ICON = "com.fenvivel.moreiconswidget.CUSTOM_ICON";	
	public static final String PACKAGE_BLUETOOTH = "com.fenvivel.moreiconswidget.BLUETOOTH_TOGGLE";
	public static final String PACKAGE_WIMAX = "com.fenvivel.moreiconswidget.WIMAX_TOGGLE";
	public static final String PACKAGE_BATTERY = "com.fenvivel.moreiconswidget.BATTERY_TOGGLE";
	public static final String PACKAGE_GPS = "com.fenvivel.moreiconswidget.GPS_TOGGLE";	
	public static final String PACKAGE_AUTOROTATE = "com.fenvivel.moreiconswidget.AUTOROTATE";	
	public static final String PACKAGE_BRIGHTNESS = "com.fenvivel.moreiconswidget.BRIGHTNESS_TOGGLE";	
	public static final String PACKAGE_WIFI = "com.fenvivel.moreiconswidget.WIFI_TOGGLE";	
	public static final String PACKAGE_SILENT = "com.fenvivel.moreiconswidget.SILENT_TOGGLE";	
	public static final String PACKAGE_VIBRATE = "com.fenvivel.moreiconswidget.VIBRATE_TOGGLE";	
	public static final String PACKAGE_AIRPLANE = "com.fenvivel.moreiconswidget.AIRPLANE_TOGGLE";	
	
	/**
	 * Layout codes. Under the Sprint Hero fix they also serve as the id in preference keys, and
	 * updateWidgets maps them back to provider classes.
	 */
	public static final int LAYOUT_ONEBYONE = 101;
	public static final int LAYOUT_ONEBYTWO = 102;
	public static final int LAYOUT_ONEBYTHREE = 103;
	public static final int LAYOUT_ONEBYFOUR = 104;
	public static final int LAYOUT_TWOBYONE = 201;
	public static final int LAYOUT_THREEBYONE = 301;
	public static final int LAYOUT_FOURBYONE = 401;
	
	/**
	 * Contact entry kinds, kept distinct from the CONTACT_TYPE_* values on AppInfo that the
	 * loaders below use.
	 */
	public static final int TYPE_CONTACT = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_EMAIL = 3;
	
	/**
	 * Activity request codes; all fourteen values are distinct, so a result handler can tell them
	 * apart.
	 */
	public static final int REQUEST_CREATE_SHORTCUT = 1;
	public static final int REQUEST_PICK_CONTACT = 20;
	public static final int REQUEST_PICK_DIRECTDIAL = 25;
	public static final int REQUEST_PICK_DIRECTSMS = 26;
	public static final int REQUEST_PICK_DIRECTEMAIL = 27;
	public static final int REQUEST_PICK_APPLICATION = 6;
	public static final int REQUEST_PICK_SHORTCUT = 7;
	public static final int REQUEST_PICK_BOOKMARK = 30;
	public static final int REQUEST_PICK_CUSTOM_ICON = 40;
	public static final int REQUEST_OPTIONS = 70;
	public static final int REQUEST_BACKUP = 51;
	public static final int REQUEST_RESTORE = 50;
	public static final int REQUEST_OLD_CONFIG = 60;
	public static final int REQUEST_PICK_APPLICATION_GOOGLE = 80;
	
	/**
	 * Values stored under LABEL_MODE; generatePhoneNumberIcon draws the text label only for
	 * LABEL_MODE_ON.
	 */
	public static final int LABEL_MODE_ON = 1;
	public static final int LABEL_MODE_OFF = 2;
	
	/**
	 * Name of the single SharedPreferences file that holds every widget's settings.
	 */
	public static final String CONFIG_NAME = "MoreIconsConfig";
	
	/**
	 * Values stored under ICON_COLOR; getPreferences defaults to ICON_COLOR_YELLOW.
	 */
	public static final int ICON_COLOR_YELLOW = 1;
	public static final int ICON_COLOR_BLUE = 2;
	public static final int ICON_COLOR_RED = 3;
	public static final int ICON_COLOR_GREEN = 4;
	public static final int ICON_COLOR_ORANGE = 5;

	//PREFERENCES
	public static final String SPRINT_HERO_FIX = "SprintHeroFix";
	/**
	 * Each pattern takes the id through %d: the widget id, or the layout code under the Sprint
	 * Hero fix. For example, CONFIGURED with id 7 gives "moreicons_configured-7". getPreferences
	 * also uses the unformatted patterns as the keys of the map it returns.
	 */
	public static final String CONFIG_LAYOUT = "moreicons_layout-%d";
	public static final String CONFIG_VERSION = "moreicons_version-%d";
	public static final String DEBUG_MODE = "moreicons_debug_mode-%d";
	public static final String CONFIGURED = "moreicons_configured-%d";
	public static final String VIBRATE_MODE = "moreicons_vibrate_mode-%d";
	public static final String BATTERY_LEVEL = "moreicons_battery_level-%d";
	public static final String BRIGHTNESS_LEVEL = "moreicons_brightness_level-%d";
	public static final String LED_MODE = "moreicons_led_mode-%d";
	public static final String LABEL_MODE = "moreicons_label_mode-%d";
	public static final String ICON_COLOR = "moreicons_icon_color-%d";
	/**
	 * Slot key patterns: rNcM names row N and column M, counted from 1, followed by a %s string
	 * argument and the %d id.
	 */
	public static final String CONFIG_R1C1 = "moreicons_r1c1_%s-%d";
	public static final String CONFIG_R1C2 = "moreicons_r1c2_%s-%d";
	public static final String CONFIG_R1C3 = "moreicons_r1c3_%s-%d";
	public static final String CONFIG_R1C4 = "moreicons_r1c4_%s-%d";
	public static final String CONFIG_R1C5 = "moreicons_r1c5_%s-%d";
	public static final String CONFIG_R1C6 = "moreicons_r1c6_%s-%d";
	public static final String CONFIG_R1C7 = "moreicons_r1c7_%s-%d";
	public static final String CONFIG_R1C8 = "moreicons_r1c8_%s-%d";
	public static final String CONFIG_R2C1 = "moreicons_r2c1_%s-%d";
	public static final String CONFIG_R2C2 = "moreicons_r2c2_%s-%d";
	public static final String CONFIG_R2C3 = "moreicons_r2c3_%s-%d";
	public static final String CONFIG_R2C4 = "moreicons_r2c4_%s-%d";
	public static final String CONFIG_R2C5 = "moreicons_r2c5_%s-%d";
	public static final String CONFIG_R2C6 = "moreicons_r2c6_%s-%d";
	public static final String CONFIG_R2C7 = "moreicons_r2c7_%s-%d";
	public static final String CONFIG_R2C8 = "moreicons_r2c8_%s-%d";
	public static final String OLD_TOGGLE_ICONS = "moreicons_old_toggle_icons-%d";
	/**
	 * getPreferences reads this key without formatting, so the analytics setting is one global
	 * value and not a per-widget one.
	 */
	public static final String ANALYTICS_OPTOUT = "moreicons_analytics_mode-%d";
	public static final String HIDE_CONFIG_ICON = "moreicons_hide_config_icon-%d";
	/**
	 * Grid of slot key patterns, indexed from 0 by [row][column]. For example,
	 * iconConfigArray[1][2] is the R2C3 pattern, and formatting it with "x" and 5 gives
	 * "moreicons_r2c3_x-5".
	 */
	public static String[][] iconConfigArray = new String[MAX_ROWS][MAX_COLS];
	static {
		iconConfigArray[0][0] = CONFIG_R1C1;
		iconConfigArray[0][1] = CONFIG_R1C2;
		iconConfigArray[0][2] = CONFIG_R1C3;
		iconConfigArray[0][3] = CONFIG_R1C4;
		iconConfigArray[0][4] = CONFIG_R1C5;
		iconConfigArray[0][5] = CONFIG_R1C6;
		iconConfigArray[0][6] = CONFIG_R1C7;
		iconConfigArray[0][7] = CONFIG_R1C8;
		iconConfigArray[1][0] = CONFIG_R2C1;
		iconConfigArray[1][1] = CONFIG_R2C2;
		iconConfigArray[1][2] = CONFIG_R2C3;
		iconConfigArray[1][3] = CONFIG_R2C4;
		iconConfigArray[1][4] = CONFIG_R2C5;
		iconConfigArray[1][5] = CONFIG_R2C6;
		iconConfigArray[1][6] = CONFIG_R2C7;
		iconConfigArray[1][7] = CONFIG_R2C8;
	}
	//END PREFERENCES
	
	public static Bitmap stockContactIcon = null;
	/**
	 * Loads the blank contact bitmap on the first call and caches it in the static field, so later
	 * calls ignore their context and return the same Bitmap.
	 */
	public static Bitmap getStockContactIcon(Context context) {
		if (stockContactIcon == null) {
			stockContactIcon = MoreIconsConstants.loadBitmapFromDrawableId(context, R.drawable.blank_contact);
		}
		return stockContactIcon;
	}
	
	public static boolean isEclair() {
		// Build.VERSION.SDK is a numeric string, so it is parsed before the comparison against
		// level 5.
		if (Integer.parseInt(Build.VERSION.SDK) >= ECLAIR_SDK_VERSION) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static final String SCHEME_CALL = "tel";
	public static final String SCHEME_SMS = "smsto";
	
	public static final String CONTACT_TYPE = "contact_type";
	
	//this is only for icons that are single photos stored as bitmaps in the drawable resources
	public static int getToggleIconId(Context context, int appWidgetId, String iconType, boolean onIfTrue) {
		// Maps a toggle marker and its state to a drawable id. Null or unknown markers return 0.
		// Battery, GPS and brightness ignore onIfTrue because each has a single image.
		int icon = 0;
		
		if (iconType != null) {
			boolean useOldIcons = false;
			// An id of -1 skips the preference lookup, so callers such as loadAppInfo always get
			// the new icon set. Other ids choose the set from the widget's OLD_TOGGLE_ICONS
			// setting.
			if (appWidgetId != -1) {
				useOldIcons = (Boolean)(MoreIconsConstants.getPreferences(context, appWidgetId).get(MoreIconsConstants.OLD_TOGGLE_ICONS));
			}
			
			if (useOldIcons) {
				if (iconType.compareTo(PACKAGE_VIBRATE) == 0) {
					if (onIfTrue) icon = R.drawable.old_vibrate_on;
					else icon = R.drawable.old_vibrate_off;
				}
				else if (iconType.compareTo(PACKAGE_SILENT) == 0) {
					// For the silent toggle, true selects the sound-off image and false the
					// sound-on image, the reverse of the other toggles.
					if (onIfTrue) icon = R.drawable.old_sound_off;
					else icon = R.drawable.old_sound_on;
				}
				else if (iconType.compareTo(PACKAGE_AIRPLANE) == 0) {
					if (onIfTrue) icon = R.drawable.old_airplane_on;
					else icon = R.drawable.old_airplane_off;
				}
				else if (iconType.compareTo(PACKAGE_WIFI) == 0) {
					if (onIfTrue) icon = R.drawable.old_wifi_on;
					else icon = R.drawable.old_wifi_off;
				}
				else if (iconType.compareTo(PACKAGE_BLUETOOTH) == 0) {
					if (onIfTrue) icon = R.drawable.old_bluetooth_on;
					else icon = R.drawable.old_bluetooth_off;
				}
				else if (iconType.compareTo(PACKAGE_WIMAX) == 0) {
					if (onIfTrue) icon = R.drawable.old_fourg_on;
					else icon = R.drawable.old_fourg_off;
				}
				else if (iconType.compareTo(PACKAGE_BATTERY) == 0) {
					icon = R.drawable.old_battery_toggle;
				}
				else if (iconType.compareTo(PACKAGE_GPS) == 0) {
					icon = R.drawable.old_gps_toggle;
				}
				else if (iconType.compareTo(PACKAGE_BRIGHTNESS) == 0) {
					icon = R.drawable.old_brightness;
				}
				else if (iconType.compareTo(PACKAGE_AUTOROTATE) == 0) {
					if (onIfTrue) icon = R.drawable.old_autorotate_on;
					else icon = R.drawable.old_autorotate_off;
				}
			}
			else {
				if (iconType.compareTo(PACKAGE_VIBRATE) == 0) {
					if (onIfTrue) icon = R.drawable.vibrate_on;
					else icon = R.drawable.vibrate_off;
				}
				else if (iconType.compareTo(PACKAGE_SILENT) == 0) {
					if (onIfTrue) icon = R.drawable.sound_off;
					else icon = R.drawable.sound_on;
				}
				else if (iconType.compareTo(PACKAGE_AIRPLANE) == 0) {
					if (onIfTrue) icon = R.drawable.airplane_on;
					else icon = R.drawable.airplane_off;
				}
				else if (iconType.compareTo(PACKAGE_WIFI) == 0) {
					if (onIfTrue) icon = R.drawable.wifi_on;
					else icon = R.drawable.wifi_off;
				}
				else if (iconType.compareTo(PACKAGE_BLUETOOTH) == 0) {
					if (onIfTrue) icon = R.drawable.bluetooth_on;
					else icon = R.drawable.bluetooth_off;
				}
				else if (iconType.compareTo(PACKAGE_WIMAX) == 0) {
					if (onIfTrue) icon = R.drawable.fourg_on;
					else icon = R.drawable.fourg_off;
				}
				else if (iconType.compareTo(PACKAGE_BATTERY) == 0) {
					icon = R.drawable.battery_toggle;
				}
				else if (iconType.compareTo(PACKAGE_GPS) == 0) {
					icon = R.drawable.gps_toggle;
				}
				else if (iconType.compareTo(PACKAGE_BRIGHTNESS) == 0) {
					icon = R.drawable.brightness;
				}
				else if (iconType.compareTo(PACKAGE_AUTOROTATE) == 0) {
					if (onIfTrue) icon = R.drawable.autorotate_on;
					else icon = R.drawable.autorotate_off;
				}
			}
		}
		
		return icon;
	}

	public static boolean isNullOrEmpty(String text) {
		// Whitespace-only text counts as empty, so "  " returns true.
		if (text == null || text.trim().length() == 0) return true;
		else return false;
	}
	
	/**
	 * Returns true on the first exact match. A null item never matches, and null entries in the
	 * list are skipped.
	 */
	public static boolean matchesAny(String item, String... listToMatch) {
		boolean matches = false;
		
		if (item != null) {
			for (String listItem : listToMatch) {
				if (listItem != null) {
					if (item.compareTo(listItem) == 0) {
						matches = true;
						break;
					}
				}
			}
		}
		
		return matches;
	}
	
	public static boolean isEqual(String item1, String item2) {
		// Two nulls are not equal here, so isEqual(null, null) returns false.
		if (item1 != null && item2 != null && item1.compareTo(item2) == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void loadBlankBitmap(Context context) {
		// Fills the shared BLANK_BITMAP, which stays null until this has run.
		BLANK_BITMAP = loadBitmapFromDrawableId(context, R.drawable.invisible);
	}
	
	public static Bitmap loadBitmapFromDrawableId(Context context, int resourceId) {
		Bitmap source = null;
		try {
			// If the resource is not a BitmapDrawable, the cast throws and is swallowed, and null
			// is returned.
			BitmapDrawable bdrawable = (BitmapDrawable)context.getResources().getDrawable(resourceId);
			source = bdrawable.getBitmap();
		}
		catch (Exception e) {  }
		
		if (source != null) {
			int iconWidth = source.getWidth();
	    	int iconHeight = source.getHeight();
	    	// Resizing to the bitmap's own width and height gives scale factors of 1.0, so the
	    	// result is a mutable ARGB_8888 copy at the original size.
	    	Bitmap output = resizeBitmap(context, iconWidth, iconHeight, source);
	    	return output;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Scales a copy of the bitmap to the requested size. The scale factors are desired size
	 * divided by current size, so a 96x96 source resized to 48x48 uses 0.5 on each axis. A null
	 * input returns null.
	 */
	public static Bitmap resizeBitmap(Context context, int desiredWidth, int desiredHeight, Bitmap bitmap) {
		MoreIconsConstants.log.i("# in resizeBitmap");
		
		Bitmap output = null;
		
		if (bitmap == null) {
			MoreIconsConstants.log.i("bitmap is null");
			output = null;
		}
		else {
			Matrix matrix = new Matrix();
			float scaleWidth = ((float)desiredWidth / bitmap.getWidth());
			float scaleHeight = ((float)desiredHeight / bitmap.getHeight());
			matrix.postScale(scaleWidth, scaleHeight);
			
			Bitmap bm = null;
			
			try {
				// Copying first gives a mutable ARGB_8888 bitmap; createBitmap then applies the
				// scale matrix with filtering.
				bm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			}
			catch (Exception e) {
				MoreIconsConstants.log.e("Error: there was a problem resizing the bitmap", e);
			}
			
			BitmapDrawable drawable = new BitmapDrawable(bm);
			output = drawable.getBitmap();
		}
		
		return output;
	}
	
	/**
	 * Draws the battery toggle image scaled to the system app icon size and writes the level over
	 * it in white bold text. Returns null if the base image cannot be loaded.
	 */
	public static Bitmap generateBatteryIcon(Context context, int appWidgetId, int battLevel) {
		MoreIconsConstants.log.i("# in generateBatteryIcon");

    	Resources resources = context.getResources();
    	Bitmap bitmap = null;
    	
    	try {
    		// Passing true makes no difference for the battery image, which has no on or off
    		// variant, but the widget id still selects the old or new image set.
    		int iconId = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_BATTERY, true);
    		bitmap = ((BitmapDrawable)resources.getDrawable(iconId)).getBitmap();
    	}catch (Exception e) {
    		MoreIconsConstants.log.e("Error: problem loading stock icon", e);
    	}
    	
    	Bitmap output = null;
		
    	if (bitmap == null) {
    		MoreIconsConstants.log.i("Stock icon bitmap is null");
        	output = null;
    	}
    	else {
    		//make empty icon
        	int size = (int)resources.getDimension(android.R.dimen.app_icon_size);
        	// app_icon_size is a dimension in pixels; every generated icon in this class is a
        	// square of that size.
        	output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        	
        	Canvas canvas = new Canvas(output);
        	
        	Paint iconPaint = new Paint();
        	iconPaint.setDither(true);
        	iconPaint.setFilterBitmap(true);
        	// Source rectangle covers the whole image and the destination covers the whole canvas,
        	// so the image is stretched to fit.
        	Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        	Rect dst = new Rect(0, 0, size, size);
        	
        	//place stock icon on empty icon
        	canvas.drawBitmap(bitmap, src, dst, iconPaint);
        	
        	//place battery level text
        	String text = Integer.toString(battLevel);
        	
        	if (text != null) {
        		Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        		textPaint.setTextSize(20);
        		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        		textPaint.setColor(Color.WHITE);
        		textPaint.setShadowLayer(3, 1, 1, Color.TRANSPARENT);
        		// Three digits are wider, so "100" starts at x 7 while shorter values start at x
        		// 13; both use baseline y 22. A level of 55 is drawn at (13, 22).
        		if (battLevel == 100) {
        			canvas.drawText(text, 7, 22, textPaint); 
        		}
        		else {
        			canvas.drawText(text, 13, 22, textPaint);
        		}
        	}
    	}
    	
    	return output;
	}
	
	/**
	 * Same composition as generateBatteryIcon, using the brightness image; a negative value draws
	 * "A" and any other value draws the number.
	 */
	public static Bitmap generateBrightnessIcon(Context context, int appWidgetId, int brightness) {
		MoreIconsConstants.log.i("# in generateBrightnessIcon");

    	Resources resources = context.getResources();
    	Bitmap bitmap = null;
    	
    	try {
    		int iconId = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_BRIGHTNESS, true);
    		bitmap = ((BitmapDrawable)resources.getDrawable(iconId)).getBitmap();
    	}catch (Exception e) {
    		MoreIconsConstants.log.e("Error: problem loading stock icon", e);
    	}
    	
    	Bitmap output = null;
		
    	if (bitmap == null) {
    		MoreIconsConstants.log.i("Stock icon bitmap is null");
        	output = null;
    	}
    	else {
    		//make empty icon
        	int size = (int)resources.getDimension(android.R.dimen.app_icon_size);
        	output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        	
        	Canvas canvas = new Canvas(output);
        	
        	Paint iconPaint = new Paint();
        	iconPaint.setDither(true);
        	iconPaint.setFilterBitmap(true);
        	Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        	Rect dst = new Rect(0, 0, size, size);
        	
        	//place stock icon on empty icon
        	canvas.drawBitmap(bitmap, src, dst, iconPaint);
        	
        	//place brightness text
        	String text = "A";
        	// -1 keeps the default "A". Any other value of 0 or more replaces it with the number.
        	if (brightness >= 0) {
        		text = Integer.toString(brightness);        		
        	}
        	
        	if (text != null) {
        		Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        		textPaint.setTextSize(20);
        		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        		textPaint.setColor(Color.WHITE);
        		textPaint.setShadowLayer(3, 1, 1, Color.TRANSPARENT);
        		// x is chosen by width: "A" at 16, values below 100 at 13, and 100 or more at 6,
        		// all on baseline y 23. A brightness of 75 is drawn at (13, 23). A value below -1
        		// keeps "A" but is drawn at x 13.
        		if (brightness == -1) {
        			canvas.drawText(text, 16, 23, textPaint); 
        		}
        		else if (brightness < 100) {
        			canvas.drawText(text, 13, 23, textPaint);
        		}
        		else {
        			canvas.drawText(text, 6, 23, textPaint);
        		}
        	}
    	}
    	
    	return output;
	}
	
	/**
	 * Builds a contact icon: the contact photo scaled to icon size, a letter for the phone type at
	 * the top left, an optional label along the bottom, and an optional action image at the top
	 * right. callType is a drawable resource id, or -1 for none. Returns null when no photo can be
	 * loaded.
	 */
	public static BitmapDrawable generatePhoneNumberIcon(Context context, Uri uri, String text, int phoneType, int callType, int labelMode) {
		MoreIconsConstants.log.i("# in generatePhoneNumberIcon");

    	Resources resources = context.getResources();
    	Bitmap photo = null;
    	
    	try {
    		// From the Eclair API level on, the photo comes through ContactsReflection, with the
    		// cached stock icon as fallback. On older levels, the legacy People API loads it with
    		// blank_contact as its default.
    		if (MoreIconsConstants.isEclair()) {
    			photo = new ContactsReflection().loadContactsPhoto(context, uri);
    			if (photo == null) {
    				photo = MoreIconsConstants.getStockContactIcon(context);
    			}
    		}
    		else {		
    			photo = Contacts.People.loadContactPhoto(context, uri, R.drawable.blank_contact, null);
    		}
    	}catch (Exception e) {
    		MoreIconsConstants.log.e("Error: problem loading contact photo", e);
    	}
    	
    	BitmapDrawable output = null;
		
    	if (photo == null) {
    		MoreIconsConstants.log.i("Photo bitmap is null");
        	output = null;
    	}
    	else {
    		//make empty icon
        	int size = (int)resources.getDimension(android.R.dimen.app_icon_size);
        	Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        	
        	Canvas canvas = new Canvas(bitmap);
        	
        	Paint iconPaint = new Paint();
        	iconPaint.setDither(true);
        	iconPaint.setFilterBitmap(true);
        	Rect src = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        	Rect dst = new Rect(0, 0, size, size);
        	
        	//place contact image on empty icon
        	canvas.drawBitmap(photo, src, dst, iconPaint);
        	
        	//place phone type letter
        	String type = null;
        	// Only home, mobile, work, other and pager get a letter. Any other type leaves type
        	// null and no letter is drawn.
        	switch (phoneType) {
        		case Contacts.PhonesColumns.TYPE_HOME:
        			type = "H";
        			break;
        		case Contacts.PhonesColumns.TYPE_MOBILE:
        			type = "M";
        			break;
        		case Contacts.PhonesColumns.TYPE_WORK:
        			type = "W";
        			break;
        		case Contacts.PhonesColumns.TYPE_OTHER:
        			type = "O";
        			break;
        		case Contacts.PhonesColumns.TYPE_PAGER:
        			type = "P";
        			break;
        	}
        	
        	//place letter type for contact
        	if (type != null) {
        		Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        		textPaint.setTextSize(20);
        		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        		textPaint.setColor(Color.WHITE);
        		textPaint.setShadowLayer(3, 1, 1, Color.TRANSPARENT);
        		canvas.drawText(type, 2, 16, textPaint);
        	}
        	
    		//put text on icon
    		if (labelMode == MoreIconsConstants.LABEL_MODE_ON) {
        		int antialias = Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        		
        		Paint textPaint = new Paint(antialias);
        		textPaint.setTextSize(15);
        		textPaint.setTypeface(Typeface.DEFAULT);
        		textPaint.setColor(Color.WHITE);
        		textPaint.setShadowLayer(3, 1, 1, Color.TRANSPARENT);
        				
        		// The baseline sits on the bottom edge of the canvas, so the label occupies the
        		// bottom band of the icon.
        		canvas.drawText(text, 0, canvas.getHeight(), textPaint);
        	}
        	
        	//set icon action
        	
        	if (callType != -1) {
        		// callType is used as a drawable resource id, and that image is overlaid as the
        		// action badge.
        		Bitmap result = ((BitmapDrawable)resources.getDrawable(callType)).getBitmap();
        		if (result != null) {
            		iconPaint = new Paint();
            		iconPaint.setDither(true);
            		iconPaint.setFilterBitmap(true);
                	src.set(0, 0, result.getWidth(), result.getHeight());
                	int width = bitmap.getWidth();
                	// A 20 by 20 pixel square at the top right, one pixel above the edge. With a
                	// 48 pixel icon, dst is (28, -1, 48, 19).
                	dst.set(width - 20, -1, width, 19);
                	
                	canvas.drawBitmap(result, src, dst, iconPaint);
        		}
        	}
        	
        	output = new BitmapDrawable(bitmap);
    	}
    	
    	return output;
	}
	
	/**
	 * Composes a bookmark icon: the bookmarks image scaled to icon size, the title near the top,
	 * and the favicon bytes, if they decode, in a 20 pixel square at the bottom left.
	 */
	public static BitmapDrawable generateBookmarkIcon(Context context, String text, byte[] favicon) {
		MoreIconsConstants.log.i("# in generateBookmarkIcon");

    	Resources resources = context.getResources();
    	Bitmap bitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.bookmarks)).getBitmap();
    	
    	//make empty icon
    	int size = (int)resources.getDimension(android.R.dimen.app_icon_size);
    	Bitmap canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	
    	Canvas canvas = new Canvas(canvasBitmap);
    	
    	Paint iconPaint = new Paint();
    	iconPaint.setDither(true);
    	iconPaint.setFilterBitmap(true);
    	Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	Rect dst = new Rect(0, 0, size, size);
    	
    	//place bookmark image on empty icon
    	canvas.drawBitmap(bitmap, src, dst, iconPaint);
    	
		//put text on icon
    	int antialias = Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
    	Paint textPaint = new Paint(antialias);
    	textPaint.setTextSize(15);
    	textPaint.setTypeface(Typeface.DEFAULT);
    	textPaint.setColor(Color.WHITE);
    	textPaint.setShadowLayer(3, 1, 1, Color.TRANSPARENT);
    			
    	// Baseline y 12 with text size 15 puts the title along the top edge, unlike the bottom
    	// labels in the other generators.
    	canvas.drawText(text, 0, 12, textPaint);
    	
    	//set favicon if exists
    	if (favicon != null) {
    		// decodeByteArray returns null for bytes it cannot decode, and in that case the
    		// favicon is left off.
    		Bitmap favIcon = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
    		if (favIcon != null) {
        		iconPaint = new Paint();
        		iconPaint.setDither(true);
        		iconPaint.setFilterBitmap(true);
            	src.set(0, 0, favIcon.getWidth(), favIcon.getHeight());
            	int height = canvasBitmap.getHeight();
            	// Bottom-left 20 by 20 square. With a 48 pixel icon, dst is (0, 28, 20, 48).
            	dst.set(0, height - 20, 20, height);
            	
            	canvas.drawBitmap(favIcon, src, dst, iconPaint);
    		}
    	}
    	
    	return new BitmapDrawable(canvasBitmap);
	}
	
	/**Draws the given bitmap scaled to icon size with the text as a label at the bottom.**/
	public static BitmapDrawable generateIconLabel(Context context, String text, Bitmap bitmap) {
		// Unlike generatePhoneNumberIcon, this always draws the label. The text must not be null
		// because it is drawn without a check.
		MoreIconsConstants.log.i("# in generateIconLabel");

    	Resources resources = context.getResources();
    	
    	//make empty icon
    	int size = (int)resources.getDimension(android.R.dimen.app_icon_size);
    	Bitmap canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	
    	Canvas canvas = new Canvas(canvasBitmap);
    	
    	Paint iconPaint = new Paint();
    	iconPaint.setDither(true);
    	iconPaint.setFilterBitmap(true);
    	Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    	Rect dst = new Rect(0, 0, size, size);
    	
    	//place input image on empty icon
    	canvas.drawBitmap(bitmap, src, dst, iconPaint);
    	
		//put text on icon
    	int antialias = Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
    	Paint textPaint = new Paint(antialias);
    	textPaint.setTextSize(15);
    	textPaint.setTypeface(Typeface.DEFAULT);
    	textPaint.setColor(Color.WHITE);
    	textPaint.setShadowLayer(3, 1, 1, Color.TRANSPARENT);
    			
    	canvas.drawText(text, 0, canvas.getHeight(), textPaint);
    	
    	return new BitmapDrawable(canvasBitmap);
	}
	
	public static boolean doSprintHeroFix(Context context) {
		// A global flag stored without a widget id; every per-widget read and write below checks
		// it to decide which id goes into the keys.
		return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE).getBoolean(SPRINT_HERO_FIX, false);
	}
	
	public static boolean isDebugMode(Context context, int appWidgetId) {
    	// Unboxes the DEBUG_MODE entry of the map built by getPreferences.
    	return (Boolean)(getPreferences(context, appWidgetId).get(DEBUG_MODE));
    }
	
	/**
	 * mode must be one of the Boolean keys that getPreferences puts in its map, such as
	 * VIBRATE_MODE or HIDE_CONFIG_ICON. Any other key returns null, and unboxing it throws. Each
	 * call rereads all settings.
	 */
	public static boolean isCheckBoxMode(Context context, String mode, int appWidgetId) {
		log.i("# in isCheckBoxMode");
			
		Map<String, Object> settings = getPreferences(context, appWidgetId);
		
		return (Boolean)(settings.get(mode));
	}
	
	/**
	 * Reads one widget's settings into a fresh map keyed by the unformatted pattern constants,
	 * with values boxed as Boolean, Integer or String. Defaults are applied for keys that are
	 * absent: label mode on, yellow icons, layout 1x1, version null and false for every flag.
	 */
	public static Map<String, Object> getPreferences(Context context, int appWidgetId) {
		log.i("# in getPreferences");
		
    	Map<String, Object> settings = new HashMap<String, Object>();
    	
    	SharedPreferences preferences = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Context.MODE_PRIVATE);
    	
    	if (preferences != null) {
    		boolean sprintHeroFix = preferences.getBoolean(MoreIconsConstants.SPRINT_HERO_FIX, false);
    		settings.put(MoreIconsConstants.SPRINT_HERO_FIX, sprintHeroFix);
    		
            boolean configured = false;
            String version = null;
            boolean debug = false;
            boolean vibrate = false;
            int labelMode = LABEL_MODE_ON;
            int iconColor = ICON_COLOR_YELLOW;
            boolean oldToggleIcons = false;
            boolean analytics = false;
            boolean hideConfig = false;
            int layout = MoreIconsConstants.LAYOUT_ONEBYONE;
            if (doSprintHeroFix(context)) {
            	MoreIconsConstants.log.i("Loading from sprintherofix");
            	
            	// Under the fix, the layout is still read under the real widget id, because
            	// setLayout always writes it there. All other settings are then read under the
            	// layout code. For example, widget 57 with layout 201 reads
            	// "moreicons_configured-201", so every widget with that layout shares these
            	// settings.
            	layout = preferences.getInt(String.format(MoreIconsConstants.CONFIG_LAYOUT, appWidgetId), MoreIconsConstants.LAYOUT_ONEBYONE);
            	
            	MoreIconsConstants.log.i("using appWidgetId of " + layout + " for real id " + appWidgetId);
            	
            	configured = preferences.getBoolean(String.format(MoreIconsConstants.CONFIGURED, layout), false);
            	version = preferences.getString(String.format(MoreIconsConstants.CONFIG_VERSION, layout), null);
            	debug = preferences.getBoolean(String.format(MoreIconsConstants.DEBUG_MODE, layout), false);
            	hideConfig = preferences.getBoolean(String.format(MoreIconsConstants.HIDE_CONFIG_ICON, layout), false);
            	vibrate = preferences.getBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, layout), false);
            	labelMode = preferences.getInt(String.format(MoreIconsConstants.LABEL_MODE, layout), LABEL_MODE_ON);
            	iconColor = preferences.getInt(String.format(MoreIconsConstants.ICON_COLOR, layout), ICON_COLOR_YELLOW);
            	oldToggleIcons = preferences.getBoolean(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, layout), false);
            }
            else {
            	MoreIconsConstants.log.i("Loading regular settings for appWidgetId " + appWidgetId);
            	
            	configured = preferences.getBoolean(String.format(MoreIconsConstants.CONFIGURED, appWidgetId), false);
            	layout = preferences.getInt(String.format(MoreIconsConstants.CONFIG_LAYOUT, appWidgetId), MoreIconsConstants.LAYOUT_ONEBYONE);
            	version = preferences.getString(String.format(MoreIconsConstants.CONFIG_VERSION, appWidgetId), null);
            	debug = preferences.getBoolean(String.format(MoreIconsConstants.DEBUG_MODE, appWidgetId), false);
            	hideConfig = preferences.getBoolean(String.format(MoreIconsConstants.HIDE_CONFIG_ICON, appWidgetId), false);
            	vibrate = preferences.getBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, appWidgetId), false);
            	labelMode = preferences.getInt(String.format(MoreIconsConstants.LABEL_MODE, appWidgetId), LABEL_MODE_ON);
            	iconColor = preferences.getInt(String.format(MoreIconsConstants.ICON_COLOR, appWidgetId), ICON_COLOR_YELLOW);
            	oldToggleIcons = preferences.getBoolean(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, appWidgetId), false);
            }
            
            // Read outside both branches with the unformatted key, so every widget gets the same
            // value.
            analytics = preferences.getBoolean(MoreIconsConstants.ANALYTICS_OPTOUT, false);
            
            settings.put(MoreIconsConstants.CONFIGURED, configured);
            settings.put(MoreIconsConstants.CONFIG_LAYOUT, layout);
            settings.put(MoreIconsConstants.CONFIG_VERSION, version);
            settings.put(MoreIconsConstants.DEBUG_MODE, debug);
            settings.put(MoreIconsConstants.VIBRATE_MODE, vibrate);
            settings.put(MoreIconsConstants.LABEL_MODE, labelMode);
            settings.put(MoreIconsConstants.ICON_COLOR, iconColor);
            settings.put(MoreIconsConstants.ANALYTICS_OPTOUT, analytics);
            settings.put(MoreIconsConstants.OLD_TOGGLE_ICONS, oldToggleIcons);
            settings.put(MoreIconsConstants.HIDE_CONFIG_ICON, hideConfig);
	    }
    	
    	return settings;
    }
	
	/**
	 * Chooses the provider class from the stored layout code. Any unknown or default code falls
	 * back to the 1x1 provider. It then schedules that provider's update broadcast for this
	 * widget.
	 */
	public static void updateOneWidget(Context context, int appWidgetId) {
		MoreIconsConstants.log.i("# in updateOneWidget");
		
		int layout = (Integer)(MoreIconsConstants.getPreferences(context, appWidgetId).get(MoreIconsConstants.CONFIG_LAYOUT));
	    
		Intent widgetUpdate;
		
		if (layout == MoreIconsConstants.LAYOUT_TWOBYONE) {
			widgetUpdate = new Intent(context, TwoByOne.class);
		}
		else if (layout == MoreIconsConstants.LAYOUT_THREEBYONE) {
			widgetUpdate = new Intent(context, ThreeByOne.class);
		}
		else if (layout == MoreIconsConstants.LAYOUT_FOURBYONE) {
			widgetUpdate = new Intent(context, FourByOne.class);
		}
		else if (layout == MoreIconsConstants.LAYOUT_ONEBYTWO) {
			widgetUpdate = new Intent(context, OneByTwo.class);
		}
		else if (layout == MoreIconsConstants.LAYOUT_ONEBYTHREE) {
			widgetUpdate = new Intent(context, OneByThree.class);
		}
		else if (layout == MoreIconsConstants.LAYOUT_ONEBYFOUR) {
			widgetUpdate = new Intent(context, OneByFour.class);
		}
		else {
			widgetUpdate = new Intent(context, OneByOne.class);
		}
		
		MoreIconsConstants.log.i("updating widget with appWidgetId " + appWidgetId + " and layout " + layout);
		
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
		widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
        PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm at the current time fires right away, so the update broadcast is delivered
        // after this call returns rather than inside it.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), newPending);
	}
	
	/**
	 * Without the fix, each id is a widget id and is refreshed directly. With the fix, each entry
	 * is read as a layout code and expanded to every placed widget of the matching provider class.
	 * Any exception, including one thrown partway through, is logged and ends the remaining
	 * updates.
	 */
	public static void updateWidgets(Context context, List<Integer> appWidgetIds) {
		MoreIconsConstants.log.i("# in updateWidgets");
		
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
			for (int appWidgetId : appWidgetIds) {
				if (MoreIconsConstants.doSprintHeroFix(context)) {
					MoreIconsConstants.log.i("updating widgets for sprint hero - id " + appWidgetId);
					
					int[] allWidgetIds = null;
					switch (appWidgetId) {
						case MoreIconsConstants.LAYOUT_ONEBYONE:
							// getAppWidgetIds returns all ids currently bound to that provider
							// component, so one layout code can refresh many widgets.
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.OneByOne"));
							break;
						case MoreIconsConstants.LAYOUT_TWOBYONE:
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.TwoByOne"));
							break;
						case MoreIconsConstants.LAYOUT_THREEBYONE:
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.ThreeByOne"));
							break;
						case MoreIconsConstants.LAYOUT_FOURBYONE:
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.FourByOne"));
							break;
						case MoreIconsConstants.LAYOUT_ONEBYTWO:
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.OneByTwo"));
							break;
						case MoreIconsConstants.LAYOUT_ONEBYTHREE:
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.OneByThree"));
							break;
						case MoreIconsConstants.LAYOUT_ONEBYFOUR:
							allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("com.fenvivel.moreiconswidget", "com.fenvivel.moreiconswidget.OneByFour"));
							break;
						default:
							break;
					}

					for (int i = 0; i < allWidgetIds.length; i++) {
						MoreIconsConstants.log.i("updating widget with id " + allWidgetIds[i]);
						MoreIconsConstants.updateOneWidget(context, allWidgetIds[i]);
					}
				}
				else {
					MoreIconsConstants.log.i("updating widget with id " + appWidgetId);
					MoreIconsConstants.updateOneWidget(context, appWidgetId);
				}
			}
		}
		catch (Exception e) {
			MoreIconsConstants.log.e("Error: Problem updating widgets", e);
		}
	}
	
	/**
	 * Rewrites entries whose packageName is a real package, not one of the internal markers, as
	 * PACKAGE_APPLICATION entries. The intent URI is stored in activityName and the entry is saved
	 * under the same config name and replaces the old one in config.
	 */
	public static void legacyAppStyleConvert(Context context, int appWidgetId, Map<String, AppInfo> config) {
		// Entries with any marker value are left as they are. Only real package names are
		// rewritten, and only when the icon, title and intent are all present and the intent
		// converts to a non-empty URI.
		if (config != null) {
			Iterator<String> iterator = config.keySet().iterator();
    	
			while (iterator.hasNext()) {
				String name = iterator.next();
				AppInfo item = config.get(name);
				
				String packageName = item.packageName;
				if (!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_ERROR) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CUSTOM_ICON) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SHORTCUT) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_APPLICATION) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE) &&
						!MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE)) {
					// The new entry is written to storage through savePackage before it replaces
					// the value under the same slot name in the caller's map, so the map and the
					// database agree.
					if (item != null && item.icon != null && item.title != null && item.intent != null) {
						String intentUri = item.intent.toURI();
						if (!MoreIconsConstants.isNullOrEmpty(intentUri)) {
							AppInfo appInfoNew = new AppInfo();
							appInfoNew.packageName = MoreIconsConstants.PACKAGE_APPLICATION;
							appInfoNew.activityName = intentUri;
							appInfoNew.title = item.title;
							appInfoNew.icon = item.icon;
							MoreIconsConstants.savePackage(context, appWidgetId, name, appInfoNew);
							config.put(name, appInfoNew);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Always writes under the real widget id, even with the fix on, because getPreferences reads
	 * the layout there in both modes to find the layout code.
	 */
	public static void setLayout(Context context, int appWidgetId, int layout) {
		MoreIconsConstants.log.i("# in setLayout");
		
		try {
	        SharedPreferences.Editor preferenceEditor = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Context.MODE_PRIVATE).edit();
	        preferenceEditor.putInt(String.format(MoreIconsConstants.CONFIG_LAYOUT, appWidgetId), layout);
	        MoreIconsConstants.log.i("layout is " + layout);
	        preferenceEditor.commit();
		}
		catch (Exception e) {
			MoreIconsConstants.log.e("Error: Problem setting the layout", e);
		}
	}
	
	public static void setVersion(Context context, int appWidgetId, String version) {
		MoreIconsConstants.log.i("# in setVersion");
		
		try {
			SharedPreferences.Editor preferenceEditor = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Context.MODE_PRIVATE).edit();
			// With the fix, the version is written under the layout code, matching where
			// getPreferences reads it back.
			if (MoreIconsConstants.doSprintHeroFix(context)) {
				int layout = (Integer)(MoreIconsConstants.getPreferences(context, appWidgetId).get(MoreIconsConstants.CONFIG_LAYOUT));
				
				MoreIconsConstants.log.i("using layout " + layout + " for appWidgetId " + appWidgetId);
				appWidgetId = layout;
			}
	        preferenceEditor.putString(String.format(MoreIconsConstants.CONFIG_VERSION, appWidgetId), version);
	        MoreIconsConstants.log.i("version is " + version);
	        preferenceEditor.commit();
		}
		catch (Exception e) {
			MoreIconsConstants.log.e("Error: Problem setting the version", e);
		}
	}
	
	/**
	 * Writes one slot entry to SQLDatabase, doing nothing when the entry, the slot name or the
	 * package is null or blank. Missing phone number and title are stored as empty strings.
	 */
	public static void savePackage(Context context, int appWidgetId, String configName, AppInfo appInfo) {
		log.i("# in savePackage - appWidgetId " + appWidgetId);
		
		//with the sprint hero fix, settings are stored under the layout id instead of the appWidgetId
		if (MoreIconsConstants.doSprintHeroFix(context)) {
			// The layout lookup uses the real widget id, so it must happen before appWidgetId is
			// overwritten.
			int layout = (Integer)(MoreIconsConstants.getPreferences(context, appWidgetId).get(MoreIconsConstants.CONFIG_LAYOUT));
			MoreIconsConstants.log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
			appWidgetId = layout;
		}
		
		if (appInfo == null) {
			log.i("AppInfo is null");
		}
		else if (isNullOrEmpty(configName)) {
			log.i("configName is null or empty");
		}
		else if (isNullOrEmpty(appInfo.packageName)) {
			log.i("packageName is null");
		}
		else {
			String packageName = "";
			String activityName = "";
			String phoneNumber = "";
			String title = "";
			Drawable icon = null;
			
			if (appInfo != null) {
				packageName = appInfo.packageName;
				activityName = appInfo.activityName;
				
				log.i("configName " + configName + " - packageName " + packageName + " - activityName " + activityName);
				
				if (!MoreIconsConstants.isNullOrEmpty(appInfo.phoneNumber)) {
	    			phoneNumber = appInfo.phoneNumber;
	    			log.i("extra/phone number is " + phoneNumber);
	    		}
	    		
	    		if (appInfo.title != null && appInfo.title.toString().trim().length() > 0) {
	    			title = appInfo.title.toString();
	    			log.i("title is " + title);
	    		}
	    		
		    	// Toggle, config, cleared and error entries are stored without an icon because
		    	// loadAppInfo rebuilds their images from resources. Every other entry, real apps
		    	// included, keeps its drawable.
		    	if (packageName.compareTo(PACKAGE_CONFIG) != 0 &&
		    			packageName.compareTo(PACKAGE_CLEARED) != 0 &&
		    			packageName.compareTo(PACKAGE_AIRPLANE) != 0 &&
		    			packageName.compareTo(PACKAGE_ERROR) != 0 &&
		    			packageName.compareTo(PACKAGE_BATTERY) != 0 &&
		    			packageName.compareTo(PACKAGE_BLUETOOTH) != 0 &&
		    			packageName.compareTo(PACKAGE_WIMAX) != 0 &&
		    			packageName.compareTo(PACKAGE_GPS) != 0 &&
		    			packageName.compareTo(PACKAGE_BRIGHTNESS) != 0 &&
		    			packageName.compareTo(PACKAGE_AUTOROTATE) != 0 &&
		    			packageName.compareTo(PACKAGE_SILENT) != 0 &&
		    			packageName.compareTo(PACKAGE_VIBRATE) != 0 &&
		    			packageName.compareTo(PACKAGE_WIFI) != 0) {
		    		icon = appInfo.icon;
		    	}
			}
	    	
			SQLDatabase db = new SQLDatabase(context);
			// The database is opened and closed within this single call.
			db.insertOrUpdateItem(context, appWidgetId, configName, packageName, activityName, phoneNumber, title, icon);
			db.closeDatabase();
		}
	}
	
	/**
	 * Fills in the icon of an existing AppInfo in place. Contacts, direct dial and direct SMS are
	 * loaded as contacts. Config, cleared and the wifi, vibrate, silent and airplane toggles are
	 * left unchanged. Anything else is treated as an activity and resolved through the
	 * PackageManager.
	 */
	public static void loadIcon(Context context, AppInfo appInfo) {
		log.i("# in loadIcon");
		
		if (appInfo == null) {
			log.i("appInfo is null");
		}
		else if ((appInfo.packageName != null) && (appInfo.packageName.compareTo("") != 0)) {
			if (appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_CLEARED) == 0) {
				log.i("appInfo.packageName is PACKAGE_CLEARED");
			}
			else if (appInfo.packageName.compareTo(PACKAGE_CONFIG) == 0) {
			}
			else if (appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_CONTACTS) == 0) {
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_CONTACT);
			}
			
			else if (appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTDIAL) == 0) {
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_DIRECT_DIAL);
			}
			
			else if (appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTSMS) == 0) {
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_DIRECT_SMS);
			}
			
			else if (appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_WIFI) == 0 ||
						appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_VIBRATE) == 0 ||
						appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_SILENT) == 0 ||
						appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_AIRPLANE) == 0) {
				
			}
			else {
				if (appInfo != null) {
			    	if (appInfo.componentName == null) {
			    		try {
			    			// If the component cannot be built from the package and activity
			    			// names, the method returns and leaves the icon as it was.
			    			appInfo.setComponent(appInfo.packageName, appInfo.activityName);
			    		}catch (Exception e) {
			    			return;
			    		}
			    	}
			    	
			        if ((appInfo != null) && (appInfo.componentName != null)) {
			            ActivityInfo info = null;
			            try {
			                info = context.getPackageManager().getActivityInfo(appInfo.componentName, 0);
			                // The launch intent is set only after getActivityInfo succeeds. A
			                // NameNotFoundException skips both this and the icon load.
			                appInfo.setActivity(appInfo.componentName, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			            } catch (PackageManager.NameNotFoundException e) {
			                Log.e("log", "Couldn't find ActivityInfo for selected application", e);
			            }
			            
				        if (info != null) {
				        	appInfo.icon = info.loadIcon(context.getPackageManager());
				        }
			        }
			    }
			}
		}
		else {
			log.i("appInfo.packageName is null or empty");
		}
	}

	public static AppInfo loadAppInfo(Context context, String packageName, String activityName) {
		// Defaults the label mode to LABEL_MODE_ON.
		return loadAppInfo(context, packageName, activityName, MoreIconsConstants.LABEL_MODE_ON);
	}
	
	/**
	 * Builds a new AppInfo for a stored slot from its marker. A blank package gives a blank icon
	 * with packageName left unset, contacts are loaded with the given label mode, and toggles get
	 * their "on" image. Any other value, including a real package name or the application,
	 * shortcut, bookmark, custom icon and error markers, matches no branch and returns null.
	 */
	public static AppInfo loadAppInfo(Context context, String packageName, String activityName, int labelMode) {
		log.i("# in loadAppInfo");
		
		AppInfo appInfo = null;
		
		if (MoreIconsConstants.isNullOrEmpty(packageName)) {
			log.i("loading AppInfo of blank");
			appInfo = new AppInfo();
			appInfo.icon = context.getResources().getDrawable(R.drawable.blank);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG)) {
			log.i("loading AppInfo of PACKAGE_CONFIG");
			appInfo = new AppInfo();
			appInfo.packageName = MoreIconsConstants.PACKAGE_CONFIG;
			appInfo.icon = context.getResources().getDrawable(R.drawable.gear);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS)) {
			log.i("loading AppInfo of PACKAGE_CONTACTS");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = activityName;
			try {
				// Contact loading failures are logged and the partly filled AppInfo is still
				// returned, possibly without an icon.
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_CONTACT, labelMode);
			}
			catch (Exception e) {
				log.e("Error: problem loading contact", e);
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL)) {
			log.i("loading AppInfo of PACKAGE_DIRECTDIAL");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = activityName;
			try {
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_DIRECT_DIAL, labelMode);
			}
			catch (Exception e) {
				log.e("Error: problem loading direct dial", e);
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS)) {
			log.i("loading AppInfo of PACKAGE_DIRECTSMS");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = activityName;
			try {
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_DIRECT_SMS, labelMode);
			}
			catch (Exception e) {
				log.e("Error: problem loading direct sms", e);
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL)) {
			log.i("loading AppInfo of PACKAGE_DIRECTEMAIL");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = activityName;
			try {
				appInfo.loadContact(context, AppInfo.CONTACT_TYPE_DIRECT_EMAIL, labelMode);
			}
			catch (Exception e) {
				log.e("Error: problem loading direct email", e);
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY)) {
			log.i("loading AppInfo of PACKAGE_BATTERY");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			// Widget id -1 makes getToggleIconId skip the preference lookup, so toggle entries
			// built here always use the new image set.
			int iconId = getToggleIconId(context, -1, PACKAGE_BATTERY, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS)) {
			log.i("loading AppInfo of PACKAGE_GPS");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_GPS, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS)) {
			log.i("loading AppInfo of PACKAGE_BRIGHTNESS");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_BRIGHTNESS, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE)) {
			log.i("loading AppInfo of PACKAGE_AUTOROTATE");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_AUTOROTATE, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH)) {
			log.i("loading AppInfo of PACKAGE_BLUETOOTH");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_BLUETOOTH, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX)) {
			log.i("loading AppInfo of PACKAGE_WIMAX");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_WIMAX, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI)) {
			log.i("loading AppInfo of PACKAGE_WIFI");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_WIFI, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE)) {
			log.i("loading AppInfo of PACKAGE_VIBRATE");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_VIBRATE, true);
			appInfo.icon = context.getResources().getDrawable(iconId);

		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT)) {
			log.i("loading AppInfo of PACKAGE_SILENT");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_SILENT, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE)) {
			log.i("loading AppInfo of PACKAGE_AIRPLANE");
			appInfo = new AppInfo();
			appInfo.packageName = packageName;
			appInfo.activityName = "";
			
			int iconId = getToggleIconId(context, -1, PACKAGE_AIRPLANE, true);
			appInfo.icon = context.getResources().getDrawable(iconId);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED)) {
			log.i("loading AppInfo of PACKAGE_CLEARED");
			appInfo = new AppInfo();
			appInfo.packageName = MoreIconsConstants.PACKAGE_CLEARED;
			appInfo.activityName = "";
			appInfo.icon = context.getResources().getDrawable(R.drawable.blank);
		}
		
		// Logging only; the result is returned whether or not an icon was found.
		if (appInfo != null && appInfo.icon == null) {
			log.i("loadAppInfo - icon is null");
		}
		else if (appInfo != null) {
			log.i("loadAppInfo - icon is not null");
		}
		
		return appInfo;
	}
	
}
