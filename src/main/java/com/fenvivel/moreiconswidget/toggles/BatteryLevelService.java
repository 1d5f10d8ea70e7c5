/*
 * Keeps battery widgets current by registering a receiver for ACTION_BATTERY_CHANGED once per
 * process. Each battery broadcast is turned into a percentage and saved in the shared preferences
 * under BATTERY_LEVEL, and then every widget bound to the battery package is redrawn;
 * getBatteryLevel(Context) reads the saved value back. The static receiver field is shared with
 * BatteryLevelReceiver, which treats a non-null value as the service running.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.List;

public class BatteryLevelService extends Service {
	public static final AndLogger log = new AndLogger("MIW - BatteryLevelService").setLoggingEnabled(false);
	
	/**
	 * Non-null exactly while a receiver is registered: set in onStart and cleared in onDestroy.
	 */
	public static BroadcastReceiver batteryLevelReceiver = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	  public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		log.i("# in onStart");
		  
	    // Guards against registering a second receiver when the service is started again.
	    if (batteryLevelReceiver == null) {
	    	log.i("batteryLevelReceiver is null");
	    	batteryLevelReceiver = new BroadcastReceiver() {
	    		@Override
	    		public void onReceive(Context context, Intent intent) {
	    			log.i("# in inner BroadcastReceiver - onReceive");
	    			
	    			int level = getBatteryLevel(intent);
	    	        log.i("level is "+level);
	    			
	    			// save new level
	    			setBatteryLevel(context, level);
	    			
	        		try {
	        			SQLDatabase database = new SQLDatabase(context);
	        			List<Integer> ids = database.selectAppWidgetIdsForPackage(context, MoreIconsConstants.PACKAGE_BATTERY);
	        			database.closeDatabase();
	        			
	        			log.i("updating battery widgets "+ids);
			    		MoreIconsConstants.updateWidgets(context, ids);
	        		} catch (Exception ex) {
	        			log.e("Error: Problem getting appWidgetIds for PACKAGE_BATTERY and updating widgets", ex);
	        		}
	    	 	 }	    	
	    	};
	    	
	    	  // Register.
	  	    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	  	    // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current battery
	  	    // state at once rather than waiting for the next change.
	  	    registerReceiver(batteryLevelReceiver, filter);
	    } else {
	    	log.i("batteryLevelReceiver is NOT null");
	    }
	    
	  }
	
	/**
	 * Unregisters the receiver and clears the field, so BatteryLevelReceiver starts the service
	 * again on its next check.
	 */
	@Override
	public void onDestroy() {
		if (batteryLevelReceiver != null) {
			unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}
		super.onDestroy();
	}
	
	public static int getBatteryLevel(Intent batteryChangedIntent) {
		log.i("# in getBatteryLevel");
       int rawLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
       int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
       int level = -1;

       // percentage only when both values are valid, otherwise -1
       if (rawLevel >= 0 && scale > 0) {
           // For example, raw 45 with scale 100 gives 45, and raw 2 with scale 3 gives 200 / 3 =
           // 66, because integer division truncates.
           level = rawLevel * 100 / scale;
       }

       return level;
    }
	
	public static void setBatteryLevel(Context context, int level) {
		log.i("# in setLayout");
		 try {
			  SharedPreferences mSettings = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Context.MODE_PRIVATE);
		      SharedPreferences.Editor editor = mSettings.edit();
			  editor.putInt(MoreIconsConstants.BATTERY_LEVEL, level);
			  log.i("battery level is "+level);
		      // commit writes synchronously, so the value is stored by the time this returns.
		      editor.commit();
		 } catch (Exception ex) {
			 log.e("Error: Problem setting the battery level", ex);
		 }   
	}
	
	public static int getBatteryLevel(Context context) {
		log.i("# in getBatteryLevel");
		int level = -1;
		
		 SharedPreferences mSettings = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Context.MODE_PRIVATE);
		 if (null != mSettings) {
			 // Returns -1 when no level has been saved yet, the same marker used for an unreadable
			 // broadcast.
			 level = mSettings.getInt(MoreIconsConstants.BATTERY_LEVEL, -1);
			 log.i("read battery level from settings "+level);
		 }
		 
		return level;		 
	}

}
