/*
 * Draws each placed widget as a grid of app, contact, shortcut and setting-toggle icons, and
 * clears a widget's stored settings when it is removed. For each widget id, onUpdate reads that
 * id's preferences and loads its saved slot entries from SQLDatabase into a full-size grid. It
 * puts a config entry in the last visible slot if that slot is empty, then calls setupIcon for
 * each visible slot and pushes the RemoteViews. Subclasses set wRow, wCol and wLayout before
 * calling onUpdate. Deletion runs from onReceive through onDeleted to deleteWidget.
 */
package com.fenvivel.moreiconswidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.global.RNew;
import com.fenvivel.moreiconswidget.toggles.AirplaneToggleBroadcast;
import com.fenvivel.moreiconswidget.toggles.AutoRotateObserver;
import com.fenvivel.moreiconswidget.toggles.BatteryLevelService;
import com.fenvivel.moreiconswidget.toggles.BluetoothToggleService;
import com.fenvivel.moreiconswidget.toggles.FourGToggleService;
import com.fenvivel.moreiconswidget.toggles.SilentToggleBroadcast;
import com.fenvivel.moreiconswidget.toggles.VibrateToggleBroadcast;
import com.fenvivel.moreiconswidget.toggles.WifiToggleBroadcast;

import java.util.Map;

public class MoreIconsWidget extends AppWidgetProvider
{
    /**
     * Methods declared in this class use this logger even when a subclass runs them, because a
     * subclass's own static log field hides this one rather than replacing it.
     */
    public static final AndLogger log = new AndLogger("MIW - MoreIconsWidgetBeta").setLoggingEnabled(false);    
    /**
     * Set at the start of each onUpdate and read by setupIcon for getActivityInfo, so setupIcon
     * must only run after onUpdate has assigned it.
     */
    PackageManager manager;
    /**
     * Recreated on every onUpdate and handed to each new AutoRotateObserver.
     */
    private Handler handler;
    /**
     * Static so the registered observer can be found and unregistered by a later provider
     * instance; at most one is held here at a time.
     */
    private static AutoRotateObserver autoRotateObserver;
    
    /**
     * Visible grid size, 2 by 2 unless a subclass overwrites it. Both are used as upper bounds
     * into iconInfoArray and the RNew arrays, so they must stay between 1 and MAX_ROWS or
     * MAX_COLS.
     */
    public int wRow = 2, wCol = 2;
    /**
     * Layout resource inflated into a fresh RemoteViews for each widget id in an update.
     */
    public int wLayout = R.layout.onebyone;

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        log.i("# in method " + "onUpdate");
        int appWidgetId;
	    
		MoreIconsConstants.APP_LIST = null;
		manager = context.getPackageManager();
        
        // A Handler built with no arguments binds to the Looper of the calling thread, here the
        // thread that runs onUpdate.
        handler = new Handler();
        
	    for (int i = 0; i < appWidgetIds.length; i++)
	    {
	        appWidgetId = appWidgetIds[i];
	        
	        log.i("appWidgetId [" + appWidgetId + "]");
			
			// The casts below unbox the values, so each of these keys must be present; a null
			// value would throw a NullPointerException and stop the update for all remaining ids.
			Map<String, Object> prefs = MoreIconsConstants.getPreferences(context, appWidgetId);
	        
			boolean configured = (Boolean) prefs.get(MoreIconsConstants.CONFIGURED);
			boolean userLogging = (Boolean) prefs.get(MoreIconsConstants.DEBUG_MODE);
			int iconColor = (Integer) prefs.get(MoreIconsConstants.ICON_COLOR);
			int layout = (Integer) prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
			boolean hideConfig = (Boolean) prefs.get(MoreIconsConstants.HIDE_CONFIG_ICON);

	        // userLoggingEnabled is static, so the setting of the last widget id in appWidgetIds
	        // is the one left in effect.
	        if (userLogging)
	        {
	        	AndLogger.userLoggingEnabled = true;
	        }
	        else
	        {
	        	AndLogger.userLoggingEnabled = false;
	        }
	        
	        // Only the item lookup switches to this id; saving the config slot, the click data and
	        // updateAppWidget keep the real appWidgetId.
	        int tmpAppWidgetId = appWidgetId;
	        
	        // With the Sprint Hero fix, settings and items are stored under the layout id
	        if (MoreIconsConstants.doSprintHeroFix(context))
	        {
	        	log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
	        	tmpAppWidgetId = layout;
	        }
	        
			// The database is opened, read and closed before any drawing starts.
			SQLDatabase db = new SQLDatabase(context);
			Map<String, AppInfo> map = db.selectAllItems(context, tmpAppWidgetId);
			db.closeDatabase();
			
			MoreIconsConstants.legacyAppStyleConvert(context, tmpAppWidgetId, map);
			
			// Sized to the full MAX_ROWS by MAX_COLS grid whatever the visible size; each cell is
			// looked up by its name in iconConfigArray, and cells with no saved entry stay null.
			AppInfo[][] iconInfoArray = new AppInfo[MoreIconsConstants.MAX_ROWS][MoreIconsConstants.MAX_COLS];
			for (int row = 0; row < MoreIconsConstants.MAX_ROWS; row++)
			{
				for (int col = 0; col < MoreIconsConstants.MAX_COLS; col++)
				{
					iconInfoArray[row][col] = map.get(MoreIconsConstants.iconConfigArray[row][col]);
				}
			}
			
		    RemoteViews remoteView = new RemoteViews(context.getPackageName(), wLayout);
		    
		    if (remoteView == null)
		    {
		        log.i("remoteView is null");
		        return;
		    }
		    else
		    {
		        log.i("remoteView is not null");
		    }
		    
		    log.i("wRow is [" + wRow + "] wCol is [" + wCol + "]");
		    
		    // The last slot falls back to the config icon when empty
		    AppInfo rowColAppInfo = iconInfoArray[wRow - 1][wCol - 1];
		    // The saved config entry also stands in iconInfoArray, so this pass draws it.
		    if (rowColAppInfo == null || MoreIconsConstants.isNullOrEmpty(rowColAppInfo.packageName))
		    {
		    	// Example: OneByFour sets wRow 2 and wCol 8, so the slot checked and filled is
		    	// iconInfoArray[1][7], saved under iconConfigArray[1][7].
		    	log.i("Setting config icon to r" + wRow + "c" + wCol + "Info");
				AppInfo iconAppInfo = new AppInfo(MoreIconsConstants.PACKAGE_CONFIG);
				
				String configName = MoreIconsConstants.iconConfigArray[wRow - 1][wCol - 1];
				// Saved under the real appWidgetId, not tmpAppWidgetId.
				MoreIconsConstants.savePackage(context, appWidgetId, configName, iconAppInfo);
				iconInfoArray[wRow - 1][wCol - 1] = iconAppInfo;
		    }
		    
		    log.i("Colling setupIcon for wRow = " + wRow + " and wCol = " + wCol);
		    
		    // Only the top-left wRow by wCol block is drawn; the three RNew and config arrays are
		    // indexed with the same row and column so view ids, selector ids and slot names line
		    // up.
		    for (int row = 0; row < wRow; row++)
    		{
    			for (int col = 0; col < wCol; col++)
    			{
    				int iconId = RNew.iconArray[row][col];
    				int iconSelectorId = RNew.iconSelectorArray[row][col];
    				String configName = MoreIconsConstants.iconConfigArray[row][col];
    				AppInfo iconAppInfo = iconInfoArray[row][col];
    				
    				setupIcon(context, appWidgetId, remoteView, iconId, iconSelectorId, iconAppInfo, configName, iconColor, hideConfig);
    			}
    		}
	        	        
	        // An unconfigured widget still gets its icons drawn; the config screen is only
	        // scheduled alongside.
	        if (configured == false)
	        {
	        	log.i("Configured = false, launching Configuration Intent");
	            Intent configIntent = new Intent(context, MoreIconsConfig.class);
                configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                // Intent equality compares the data URI but not the extras, so appending the
                // widget id keeps each widget's config PendingIntent separate even though every
                // one uses request code 0 with FLAG_UPDATE_CURRENT.
                configIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
	            
	            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	            // An RTC alarm at the current time fires as soon as the alarm service runs it and
	            // does not wake a sleeping device.
	            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), configPendingIntent);
	        }
	        
    		try
    		{
    			log.i("updating widget, appWidgetId " + appWidgetId);
	    	    if (appWidgetManager == null)
	    	    {
	    	        log.i("appWidgetManager is null");    	        
	    	    }
	    	    else
	    	    {
	    	        log.i("appWidgetManager is not null");	        
	    	    }
	    	    
	    	    if (remoteView == null)
	    	    {
	    	        log.i("remoteView is null");
	    	    }
	    	    else
	    	    {
	    	        log.i("remoteView is not null");
	    	    }
	    	    
    			// A failure here is logged and the loop goes on to the next widget id.
    			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    		}
    		catch (Exception ex)
    		{
    			log.e("Error: Couldn't run the updateAppWidget", ex);
    		}
	    }
	}
	
	/**
	 * Picks one slot's bitmap from the packageName marker in appInfo and wires its click. A null
	 * or empty packageName gets no click intent and a blank image. PACKAGE_CLEARED and unmatched
	 * entries with no componentName get a click intent but a blank image. Shortcut, application,
	 * contact, bookmark and direct-call entries need both activityName and icon, or they fall to
	 * blank too.
	 */
	private void setupIcon(Context context, int appWidgetId, RemoteViews remoteView, int imageId, int selectorId, AppInfo appInfo, String configName, int iconColor, boolean hideConfig)
	{
	    log.i("# in method " + "setupIcon - appWidgetId " + appWidgetId + " configName - " + configName + " imageId - " + imageId);
		Bitmap icon = null;
		boolean doLaunch = true;
		
		// Every wired slot, including toggles, sends its tap to LauncherService rather than
		// straight to the target.
		Intent launchIntent = new Intent(context, LauncherService.class);
		if (appInfo != null && MoreIconsConstants.isNullOrEmpty(appInfo.packageName) == false)
		{
			// Stays empty for markers that never set it, so the last field of the click data is
			// then empty.
			String activity = "";
			String packageName = appInfo.packageName;
			log.i("packageName is " + packageName);
			
			if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED) == false)
			{
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG))
				{
					// Hiding only swaps the drawable; the slot still gets its click intent below.
					if(hideConfig)
					{
						icon = MoreIconsConstants.loadBitmapFromDrawableId(context, R.drawable.invisible);
					}
					else
					{
						icon = MoreIconsConstants.loadBitmapFromDrawableId(context, R.drawable.gear);
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SHORTCUT))
				{
					if (appInfo.activityName != null && appInfo.icon != null)
					{
						log.i("PACKAGE_SHOTCUT - packageName, activityName, and icon are not null. setting up contact icon");
						// appInfo.icon must be a BitmapDrawable; this cast and the ones in the
						// branches below are not guarded by a catch.
						icon = ((BitmapDrawable)appInfo.icon).getBitmap();
						activity = appInfo.activityName;
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_APPLICATION))
				{
					if (appInfo.activityName != null && appInfo.icon != null)
					{
						log.i("PACKAGE_APPLICATION - packageName, activityName, and icon are not null. setting up contact icon");
						icon = ((BitmapDrawable)appInfo.icon).getBitmap();
						activity = appInfo.activityName;
					}										
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS))
				{
					if (appInfo.activityName != null && appInfo.icon != null)
					{
						log.i("packageName, activityName, and icon are not null. setting up contact icon");
						icon = ((BitmapDrawable)appInfo.icon).getBitmap();
						activity = appInfo.activityName;
					}					
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL) || MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS) || MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL))
				{
					if (appInfo.activityName != null && appInfo.icon != null)
					{
						log.i("packageName, activityName, and icon are not null. setting up direct dial icon");
						icon = ((BitmapDrawable)appInfo.icon).getBitmap();
						// For direct dial, SMS and email the click data carries the phone number,
						// although activityName is still the field checked for null.
						activity = appInfo.phoneNumber;
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS))
				{
					if (appInfo.activityName != null && appInfo.icon != null)
					{
						log.i("packageName, activityName, and icon are not null. setting up bookmark icon");
						icon = ((BitmapDrawable)appInfo.icon).getBitmap();
						activity = appInfo.activityName;
					}					
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH))
				{
					BluetoothToggleService bluetoothToggle = new BluetoothToggleService();
					icon = bluetoothToggle.getIcon(context, appWidgetId);
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX))
				{
					FourGToggleService fourGToggle = new FourGToggleService();
					icon = fourGToggle.getIcon(context, appWidgetId);
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS))
				{
					// Always asks for the icon id with true; no GPS state is read here.
					int iconId = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_GPS, true);
					icon = MoreIconsConstants.loadBitmapFromDrawableId(context, iconId);						
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS))
				{
					// If either read throws, the exception is ignored and the -1 defaults remain.
					int brightness = -1, mode = -1;
					try 
					{
						brightness = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
						mode = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
					}
					catch (Exception ex) 
					{ 
					}
					
					// Automatic brightness mode is shown as -1
					if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
					{
						brightness = -1;
					}
					else
					{
						// Scales the 0 to 254 range to a percentage, truncating: 127 gives 50, 254
						// gives 100, 255 gives 100.39 and so 100. If the reads failed, mode is -1,
						// which is not the automatic value, and -1 becomes (int)(-0.39), which is
						// 0.
						brightness = (int)(brightness / 254.0f * 100);
					}
										
					icon = MoreIconsConstants.generateBrightnessIcon(context, appWidgetId, brightness);
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE))
				{										
					try 
					{
						// Settings.System.getInt without a default throws when the setting is
						// missing; the catch below then leaves icon null, so the slot goes blank
						// and no observer is registered.
						int mode = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
						int iconId;
					
						// Only a value of exactly 1 counts as on; any other value picks the off
						// icon.
						if (mode == 1) 									//auto rotate on
						{
							iconId = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_AUTOROTATE, true);
						}
						else
						{
							iconId = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_AUTOROTATE, false);
						}
						icon = MoreIconsConstants.loadBitmapFromDrawableId(context, iconId);	
					
						// The observer is registered with notifyForDescendants true on this
						// settings URI.
						Uri settingsUri = Uri.parse("content://settings/system/"+android.provider.Settings.System.ACCELEROMETER_ROTATION);
						// The observer is registered on the application context, so it stays
						// registered after this provider instance is gone. It posts through the
						// handler created in onUpdate, and each update replaces the one registered
						// before, so one observer refreshes every auto-rotate widget.
						ContentResolver resolver = context.getApplicationContext().getContentResolver();
						if (autoRotateObserver != null)
						{
							resolver.unregisterContentObserver(autoRotateObserver);
						}
						autoRotateObserver = new AutoRotateObserver(context, handler);
						resolver.registerContentObserver(settingsUri, true, autoRotateObserver);
					}
					catch (Exception ex) { }
				}	
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY))
				{
					int level = BatteryLevelService.getBatteryLevel(context);
					// A level of -1 falls back to the static battery toggle icon instead of a
					// drawn level.
					if (level != -1)
					{						
						icon = MoreIconsConstants.generateBatteryIcon(context, appWidgetId, level);
					}
					else
					{
						int iconId = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_BATTERY, true);
						icon = MoreIconsConstants.loadBitmapFromDrawableId(context, iconId);		
					}
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI))
				{					
					icon = WifiToggleBroadcast.getIcon(context, appWidgetId);
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE))
				{
					icon = VibrateToggleBroadcast.getIcon(context, appWidgetId);
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT))
				{
					icon = SilentToggleBroadcast.getIcon(context, appWidgetId);
				}
				else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE))
				{
					icon = AirplaneToggleBroadcast.getIcon(context, appWidgetId);
				}
				else if (appInfo.componentName != null)
				{
					log.i("going to set up an application icon for [" + packageName + "]");
					
					ActivityInfo activityInfo = null;
					ComponentName componentName = null;
					
					componentName = appInfo.componentName;							
					if (componentName != null)
					{
						log.i("componentName is not null");
						try
						{									
							// Confirms the activity still exists; on NameNotFoundException the
							// next line is skipped, activityInfo stays null and the slot ends
							// blank but keeps its click intent.
							activityInfo = manager.getActivityInfo(componentName, 0);
							appInfo.setActivity(componentName, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						}
						catch (PackageManager.NameNotFoundException ex)
						{
							log.e("Couldn't find ActivityInfo for selected application [" + appInfo.packageName + "]", ex);
						}
						
						if (activityInfo != null && appInfo.icon != null)
						{						
							log.i("activityInfo and icon are not null, setting up icon");
							
							try
							{
								// A null bitmap falls back to the stock icon; a cast failure is
								// logged and leaves icon null, so setBlank runs.
								icon = ((BitmapDrawable)appInfo.icon).getBitmap();
								if (icon == null)
								{
									log.i("Error: icon for package [" + appInfo.packageName + "] is null, will try to load the stock icon");
									icon = MoreIconsConstants.loadBitmapFromDrawableId(context, R.drawable.icon_stock);
								}
							}
							catch (Exception ex)
							{
								log.e("Error: There was a problem setting up application [" + appInfo.packageName + "]", ex);
							}							
						}
					}
				}
			}
			
			if (doLaunch)
			{
			    log.i("doLaunch - " + packageName + " - " + configName + " - " + imageId);
				// Click data: appWidgetId|configName|packageName|activity
				String clickData = appWidgetId + "|" + configName + "|" + packageName + "|" + activity;
				// Click data is passed as a String under EXTRA_APPWIDGET_ID, not the int id, so
				// the receiver must read it as a string and split on the bar character. Example:
				// widget 12, slot name S, package P and activity A give 12|S|P|A.
				launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, clickData);
				launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
				// Putting the click data in the URI makes each slot's Intent unequal to the
				// others, so FLAG_UPDATE_CURRENT with the shared request code 0 gives every slot
				// its own PendingIntent instead of the last slot's extras overwriting them all.
				launchIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), clickData));
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// A selector id of -1 means the slot has no selector view, so the tap goes on the
				// image view itself.
				if (selectorId == -1)
				{
					remoteView.setOnClickPendingIntent(imageId, pendingIntent);
				}
				else
				{
					// With a selector, the tap target is the selector view and its background
					// follows the widget's iconColor.
					remoteView.setOnClickPendingIntent(selectorId, pendingIntent);
					int drawableId = 1;

					// Colors outside 1–5 keep the initial drawableId, and a failure to set it is
					// ignored.
					switch (iconColor)
					{
					case MoreIconsConstants.ICON_COLOR_YELLOW:
						drawableId = R.drawable.widget_selector_yellow;
						break;
					case MoreIconsConstants.ICON_COLOR_BLUE:
						drawableId = R.drawable.widget_selector_blue;
						break;
					case MoreIconsConstants.ICON_COLOR_RED:
						drawableId = R.drawable.widget_selector_red;
						break;
					case MoreIconsConstants.ICON_COLOR_GREEN:
						drawableId = R.drawable.widget_selector_green;
						break;
					case MoreIconsConstants.ICON_COLOR_ORANGE:
						drawableId = R.drawable.widget_selector_orange;
						break;
					default:
						break;
					}
					
					try 
						{ 
							remoteView.setImageViewResource(selectorId, drawableId); 
						} catch (Exception e) { }
				}
			}
		}
		// The image is set or blanked whether or not a click intent was attached.
		if (icon != null)
		{
			try 
			{ 
				remoteView.setImageViewBitmap(imageId, icon); 
			} 
			catch (Exception e) 
			{ 
				System.out.println("ERROR");
			}
		}
		else
		{
			setBlank(context, remoteView, imageId);
		}
	}
	/**
	 * Loads the shared BLANK_BITMAP once and reuses it afterwards; if loading leaves it null, the
	 * image view is hidden instead.
	 */
	private void setBlank(Context context, RemoteViews remoteView, int imageId)
	{
			if (MoreIconsConstants.BLANK_BITMAP == null)
			{
				MoreIconsConstants.loadBlankBitmap(context);
			}
			
			if (MoreIconsConstants.BLANK_BITMAP != null)
			{
				remoteView.setImageViewBitmap(imageId, MoreIconsConstants.BLANK_BITMAP);
			}
			else
			{
				remoteView.setViewVisibility(imageId, View.INVISIBLE);
			}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		log.i("# in onDeleted");
	
		// When doSprintHeroFix is true nothing is removed and super.onDeleted is not called.
		if (!MoreIconsConstants.doSprintHeroFix(context))
		{
			for (int appWidgetId : appWidgetIds)
			{
				log.i("going to delete widget with appWidgetId [" + appWidgetId + "]");
				deleteWidget(context, appWidgetId);
			}
			
			super.onDeleted(context, appWidgetIds);
		}
		else
		{
			log.i("sprintherofix - not deleting");
		}			
	}
		
    /**
     * The PendingIntent is rebuilt with the same action and /id/ data URI as the alarm to cancel,
     * because AlarmManager.cancel matches by Intent equality, which ignores extras.
     */
    public static void deleteWidget(Context context, int appWidgetId)
    {
    	log.i("# in deleteWidget");
	    Intent widgetUpdate = new Intent();
	    widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarms.cancel(newPending);
		log.i("Removing settings for appWidgetId " + appWidgetId);
		SharedPreferences config = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
            
        if (MoreIconsConstants.doSprintHeroFix(context))
        {
        	// The layout must be read before CONFIG_LAYOUT is removed; the real id's CONFIG_LAYOUT
        	// key goes first, then appWidgetId is reassigned so the remaining keys and the
        	// database rows are removed under the layout id, matching how onUpdate reads them.
        	int layout = (Integer)MoreIconsConstants.getPreferences(context, appWidgetId).get(MoreIconsConstants.CONFIG_LAYOUT);
        	
        	log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	
        	log.i("removing sprintherofix settings");
        	
        	log.i("using real appWidgetId to remove CONFIG_LAYOUT");
        	configEditor.remove(String.format(MoreIconsConstants.CONFIG_LAYOUT, appWidgetId));

        	appWidgetId = layout;
        	
        	configEditor.remove(String.format(MoreIconsConstants.CONFIGURED, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.CONFIG_VERSION, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.DEBUG_MODE, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.VIBRATE_MODE, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.HIDE_CONFIG_ICON, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.LABEL_MODE, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.ICON_COLOR, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, appWidgetId));
        }
        else
        {
        	log.i("removing settings");
        	configEditor.remove(String.format(MoreIconsConstants.CONFIGURED, appWidgetId));
        	configEditor.remove(String.format(MoreIconsConstants.CONFIG_LAYOUT, appWidgetId));
      
    		configEditor.remove(String.format(MoreIconsConstants.CONFIG_VERSION, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.DEBUG_MODE, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.VIBRATE_MODE, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.HIDE_CONFIG_ICON, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.LABEL_MODE, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.ICON_COLOR, appWidgetId));
    		configEditor.remove(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, appWidgetId));
        }       

        // These two keys are not formatted with an id, so deleting any single widget removes them
        // for all widgets.
        configEditor.remove(MoreIconsConstants.ANALYTICS_OPTOUT);
        configEditor.remove(MoreIconsConstants.BATTERY_LEVEL);

		SQLDatabase db = new SQLDatabase(context);
		// Uses appWidgetId after any reassignment above, so with doSprintHeroFix the rows stored
		// under the layout id are removed.
		db.removeItems(context, appWidgetId);
		db.closeDatabase();
		
		// No preference removal takes effect until this commit, which writes them all at once
		// after the database rows are gone.
		configEditor.commit();
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	log.i("# in onReceive");
        String action = intent.getAction();

        // The delete action is handled here without calling super.onReceive, so onDeleted runs
        // once per broadcast instead of also through AppWidgetProvider's own dispatch.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
        	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing id yields INVALID_APPWIDGET_ID, and then nothing is deleted.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
            {
            	final int[] appWidgetIds = new int[1];
                appWidgetIds[0] = appWidgetId;
                this.onDeleted(context, appWidgetIds);
            }
        } 
        else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
        	// Intents whose scheme is this app's URI_SCHEME skip this block; both paths reach
        	// super.onReceive, which calls onUpdate when EXTRA_APPWIDGET_IDS holds a non-empty
        	// array.
        	if(!MoreIconsConstants.URI_SCHEME.equals(intent.getScheme()))
        	{
	            try
	            {
	            	int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	
	                if (appWidgetIds != null)
	                {
	                    for (int id : appWidgetIds)
	                    {
	                    }
	                }
	            }
	            catch (Exception e)
	            {
	            	log.e("Error in onReceive", e);
	            }
        	}
            
            super.onReceive(context, intent);
        }
        else
        {        
        	super.onReceive(context, intent);
        }
    }
}
