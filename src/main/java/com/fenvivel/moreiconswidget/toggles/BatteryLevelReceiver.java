/*
 * Decides whether battery widgets need live updates. While BatteryLevelService has its receiver
 * registered, this receiver only re-arms an alarm to run itself again in 15 minutes. Otherwise it
 * looks up widgets bound to the battery package and starts the service when at least one exists,
 * without scheduling another check.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.List;

public class BatteryLevelReceiver extends BroadcastReceiver {
	public static final AndLogger log = new AndLogger("MIW - BatteryLevelReceiver").setLoggingEnabled(false);

	@Override
    public void onReceive(Context context, Intent intent) {
		log.i("# in onReceive");
		
		// A non-null static receiver signals that the service is running; the service clears it in
		// onDestroy.
		if (BatteryLevelService.batteryLevelReceiver != null) {
			
			log.i("BatteryLevelService is running, will check again later");
			
			// we'll check again in 15m
			long time = 15 * 1000 * 60L;
			
			Intent batteryLevelIntent = new Intent(context, BatteryLevelReceiver.class);
		   
		    // The same request code and target are used each time, so FLAG_UPDATE_CURRENT reuses
		    // one PendingIntent, and a new set replaces any earlier alarm.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, batteryLevelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
		    // RTC does not wake a sleeping device, so the check runs at the first wake after the
		    // time has passed.
		    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + time, pendingIntent);
			
		} else {
			
			log.i("BatteryLevelService is not running");
			
			List<Integer> ids = null;
			
			try {
				SQLDatabase database = new SQLDatabase(context);
				ids = database.selectAppWidgetIdsForPackage(context, MoreIconsConstants.PACKAGE_BATTERY);
				database.closeDatabase();
			} catch (Exception ex) {
				log.e("Error: Problem getting appWidgetIds for PACKAGE_BATTERY", ex);
			}
			
			// anything to service?
			if (ids != null && ids.size() > 0) {
				log.i("Found "+ids.size()+" battery icons used");
				
				// start up the service
				try {
					log.i("BatteryLevelService is not running, will start it up");
					intent = new Intent(context, BatteryLevelService.class);
			        context.startService(intent);
				} catch (Exception ex) {
					log.e("Error: Couldn't start battert level service", ex);
				}
			}
		}
    }

}
