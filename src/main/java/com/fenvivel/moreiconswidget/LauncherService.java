/*
 * Receives widget icon clicks as service starts and turns each one into a launch. onStart splits
 * the click string carried in the appWidgetId extra into a widget ID, a config name, a package
 * kind and an optional target, then passes them to doLaunch. doLaunch picks one branch by package
 * kind, and that branch builds a launch Intent and, for most kinds, a PendingIntent. The closing
 * block vibrates if the widget's preferences ask for it, then either starts the activity directly
 * or fires the PendingIntent through AlarmManager. Ordinary application icons are looked up in
 * SQLDatabase by widget ID (or stored layout) and config name.
 */
package com.fenvivel.moreiconswidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.toggles.AirplaneToggleBroadcast;
import com.fenvivel.moreiconswidget.toggles.AutoRotateService;
import com.fenvivel.moreiconswidget.toggles.BatteryLevelService;
import com.fenvivel.moreiconswidget.toggles.BluetoothToggleService;
import com.fenvivel.moreiconswidget.toggles.BrightnessRefresh;
import com.fenvivel.moreiconswidget.toggles.FourGToggleService;
import com.fenvivel.moreiconswidget.toggles.SilentToggleBroadcast;
import com.fenvivel.moreiconswidget.toggles.VibrateToggleBroadcast;
import com.fenvivel.moreiconswidget.toggles.WifiToggleBroadcast;

import java.util.Map;

public class LauncherService extends Service {

	/**
	 * Logging stays silent unless setLoggingEnabled is passed true.
	 */
	public static final AndLogger log = new AndLogger("MIW - LauncherService").setLoggingEnabled(false);

	/**
	 * The service is only started, never bound, so binding returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	/**
	 * The extra is expected as id|configName|packageName or id|configName|packageName|activity;
	 * for example "7|main|X" gives appWidgetId 7, configName "main", packageName "X" and a null
	 * activity.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        log.i("# in onStart");

        // Zero means no usable click data: it stays 0 when the extra is missing or has fewer than
        // three fields, and then the launch at the end is skipped.
        int appWidgetId = 0;
        String configName = null;
        String packageName = null;
        String activity = null;

        // A sticky restart brings no intent, and a click always carries the appWidgetId string.
        final Bundle extras = intent == null ? null : intent.getExtras();        
        if (extras != null && intent.getStringExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) != null) {
        	// split takes a regex, so the pipe is escaped; a bare "|" would match the empty string
        	// and split between every character.
        	String[] splitVal = intent.getStringExtra(AppWidgetManager.EXTRA_APPWIDGET_ID).split("\\|");
        	if (splitVal.length > 2) {
	   			// The first field must be a decimal int; parseInt throws on anything else.
	   			appWidgetId = Integer.parseInt(splitVal[0]);
	   			configName = splitVal[1];
	   			packageName = splitVal[2];
	   			// Only exactly four fields fill activity; a target that itself contains a pipe
	   			// yields five or more fields and activity stays null.
	   			if (splitVal.length == 4) activity = splitVal[3];
	   			log.i("appWidgetId is " + appWidgetId);
	   			if (configName == null || packageName == null) return;
	   			log.i("packageName is " + packageName + " configName is " + configName);
	   		}
        }
        
        // packageName is non-null whenever appWidgetId is non-zero, because both are set in the
        // same block; a packageName of PACKAGE_CLEARED launches nothing.
        if ( appWidgetId != 0 && packageName.compareTo("PACKAGE_CLEARED") != 0 ) {
        	doLaunch(appWidgetId, configName, packageName, activity);
        }
		
	}
		
	/**
	 * Exactly one branch runs per packageName. Any branch that fails, or whose target is null or
	 * empty, leaves launchIntent null, and then nothing vibrates, starts or is scheduled.
	 */
	private void doLaunch(int appWidgetId, String configName, String packageName, String activity)
	{
        log.i("# in doLaunch");

        PendingIntent pendIntent = null;
        Intent launchIntent = null;
    	
        if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG)) {
        	launchIntent = new Intent(this, MoreIconsConfig.class);
            launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	// The widget ID in the data URI keeps each widget's PendingIntent distinct: Intent
        	// matching ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT, widgets
        	// without it would share one PendingIntent and overwrite each other's extras.
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
        	pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SHORTCUT)) {
        	if (!MoreIconsConstants.isNullOrEmpty(activity))
			{
				try {
					// activity holds an Intent URI string here; a parse failure is logged and
					// leaves launchIntent null.
					launchIntent = Intent.getIntent(activity);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_SHORTCUT icon", e);
				}
        	} else {
              log.i("activity is null or empty");
            }
		} 
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_APPLICATION)) {
			if (!MoreIconsConstants.isNullOrEmpty(activity)) {
				try {
					// Same parsing as shortcuts; both kinds are started directly with
					// startActivity at the end, so no PendingIntent is built.
					launchIntent = Intent.getIntent(activity);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_APPLICATION icon", e);
				}
			} else {
	            log.i("activity is null or empty");
	          }
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS)) {
			if (!MoreIconsConstants.isNullOrEmpty(activity))
			{
				try {
					// activity is a URI that is opened with ACTION_VIEW; parse errors are caught
					// and logged.
					Uri intentData = Uri.parse(activity);
					launchIntent = new Intent(Intent.ACTION_VIEW, intentData);
					pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_CONTACTS icon", e);
				}
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL)) {
			if (!MoreIconsConstants.isNullOrEmpty(activity))
			{
				try {
					// fromParts puts the number in the scheme-specific part and encodes it, so
					// characters such as spaces or # do not break the URI.
					Uri intentData = Uri.fromParts(MoreIconsConstants.SCHEME_CALL, activity, null);
					log.i("DirectDial URI [" + intentData.toString() + "] Phone Number [" + activity + "]");
					launchIntent = new Intent(Intent.ACTION_CALL, intentData);
					pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_DIRECTDIAL icon", e);
				}
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS)) {
			if (!MoreIconsConstants.isNullOrEmpty(activity))
			{
				try {
					// Same construction as direct dial, but ACTION_SENDTO opens a message composer
					// instead of placing a call.
					Uri intentData = Uri.fromParts(MoreIconsConstants.SCHEME_SMS, activity, null);
					log.i("DirectSMS URI [" + intentData.toString() + "] Phone Number [" + activity + "]");
					launchIntent = new Intent(Intent.ACTION_SENDTO, intentData);
					pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_DIRECTSMS icon", e);
				}
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL)) {
			if (!MoreIconsConstants.isNullOrEmpty(activity))
			{
				try {
					String email = activity;
					log.i("DirectEMAIL [" + activity + "]");
					// ACTION_SEND with a MIME type and a one-element recipient array; no subject
					// or body is filled in.
					launchIntent = new Intent(android.content.Intent.ACTION_SEND);
					launchIntent.setType("plain/text");
					launchIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
					pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_DIRECTSMS icon", e);
				}
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS)) {
			if (!MoreIconsConstants.isNullOrEmpty(activity))
			{
				try {
					// activity is taken as the bookmark's address and viewed as a URI.
					launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity));
					pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				} catch (Exception e) {
					log.e("ERROR: There was a problem setting up the PACKAGE_BOOKMARKS icon", e);
				}
			}
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH)) {
    		// Toggle kinds target their own component class and reuse the per-widget data URI;
    		// PendingIntent.getService is used because the target is started as a service, and it
    		// must match the target's kind or the PendingIntent never reaches it.
    		launchIntent = new Intent(this, BluetoothToggleService.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getService(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX)) {
    		launchIntent = new Intent(this, FourGToggleService.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getService(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS)) {
            // GPS only opens the location settings screen; nothing is toggled here.
            launchIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS)) {
            try {
                // Cycles the screen through automatic, then manual 84, 168, 255, then back to
                // automatic. For example, manual at 100 falls in 84..167 and becomes 168; manual
                // at 255 reaches the last else and switches to automatic without changing the
                // stored value. A failed settings read is caught below and leaves launchIntent
                // null.
                int brightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                int brightnessMode = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
                if (brightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 84);
                }
                else {
                    if (brightness>= 0 && brightness < 84) {
                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 84);
                    }
                    else if (brightness >= 84 && brightness < 168) {
                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 168);
                    }
                    else if (brightness >= 168 && brightness < 255) {
                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
                    }
                    else {
                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    }
                }
                // BrightnessRefresh is started after the settings writes, and because pendIntent
                // is set it goes through the alarm path at the end.
                launchIntent = new Intent(this, BrightnessRefresh.class);
                pendIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception e) {
                log.e("ERROR: There was a problem changing the brightness", e);
            }
        }
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY)) {
    		launchIntent = new Intent(this, BatteryLevelService.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getService(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE)) {
    		launchIntent = new Intent(this, AutoRotateService.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getService(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI)) {
    		// Wifi, vibrate, silent and airplane toggles target receivers, so these branches use
    		// getBroadcast rather than getService.
    		launchIntent = new Intent(this, WifiToggleBroadcast.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getBroadcast(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE)) {
    		launchIntent = new Intent(this, VibrateToggleBroadcast.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getBroadcast(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT)) {
    		launchIntent = new Intent(this, SilentToggleBroadcast.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getBroadcast(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE)) {
    		launchIntent = new Intent(this, AirplaneToggleBroadcast.class);
    		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        	launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			pendIntent = PendingIntent.getBroadcast(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			
			// Ordinary application icons: the database key is the widget ID, or, when
			// doSprintHeroFix returns true, the layout number stored in the widget's preferences
			// under CONFIG_LAYOUT.
			int tmpAppWidgetId = appWidgetId;
			if (MoreIconsConstants.doSprintHeroFix(this)) {
				Map<String, Object> p = MoreIconsConstants.getPreferences(this, appWidgetId);
				int layout = (Integer) p.get(MoreIconsConstants.CONFIG_LAYOUT);
				LauncherService.log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
				tmpAppWidgetId = layout;
			}

			// A fresh database handle serves this single lookup and is closed right after it.
			SQLDatabase db = new SQLDatabase(this);
	      	AppInfo item = db.selectOneItem(this, tmpAppWidgetId, configName);
	      	db.closeDatabase();
	      	// A missing row or component returns here, before any vibration.
	      	if ( item == null || item.componentName == null ) return;
	      		
	      	log.i("going to set up an application icon for [" + item.packageName + "]");
	      	
	      	ComponentName componentName = item.componentName;
			if (componentName != null) {
            	log.i("componentName is not null");
            	ActivityInfo activityInfo = null;
            	try {
            		// getActivityInfo checks that the component is still installed; if it is not,
            		// NameNotFoundException is logged and launchIntent stays null, so nothing
            		// starts.
            		activityInfo = this.getPackageManager().getActivityInfo(componentName,0);
            		item.setActivity(componentName,Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
            	} catch (PackageManager.NameNotFoundException e) {
            		activityInfo = null;
            		log.e("Couldn't find ActivityInfo for selected application [" + item.packageName + "]",e);
            	}
            	// This path leaves pendIntent null and packageName matches neither APPLICATION nor
            	// SHORTCUT, so it ends in the last else below and starts item.intent directly.
            	if (activityInfo != null) launchIntent = item.intent;
            }
		}
		

		if (launchIntent != null) {

			// Vibration fires only once a launch intent exists, as a 25 ms pulse, and only if the
			// widget's VIBRATE_MODE preference is true.
			Map<String, Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
			if ((Boolean) prefs.get(MoreIconsConstants.VIBRATE_MODE)) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(25);
			}
			
			// setFlags replaces any flags the parsed Intent carried; FLAG_ACTIVITY_NEW_TASK is
			// needed because the activity is started from a Service context.
			if ( MoreIconsConstants.isEqual(packageName,MoreIconsConstants.PACKAGE_APPLICATION) || MoreIconsConstants.isEqual(packageName,MoreIconsConstants.PACKAGE_SHORTCUT) ) {
				// Always use startActivity with applications and shortcuts
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchIntent);
			} else if (pendIntent != null) {
				// RTC with the current time makes the alarm due at once, so the PendingIntent
				// fires immediately; RTC does not wake a sleeping device.
				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendIntent);				
			} else {
				// Reached when a launch intent exists but no PendingIntent was built, which in the
				// branches above is only the database application icon.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchIntent);
			}
		}
	}
}
