/*
 * Toggles airplane mode when a widget broadcast carries a widget id, and supplies the matching on
 * or off icon. onReceive reads the system AIRPLANE_MODE_ON setting, writes its opposite, then
 * broadcasts ACTION_AIRPLANE_MODE_CHANGED carrying the new state so listeners learn of the change.
 * getIcon and isAirplaneEnabled read the same setting when the widget is drawn.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class AirplaneToggleBroadcast extends BroadcastReceiver {
	public static final AndLogger log = new AndLogger("MIW - AirplaneToggleBroadcast").setLoggingEnabled(false);

	/**
	 * Stays 0 unless the broadcast's extras carry EXTRA_APPWIDGET_ID, and 0 means no toggle
	 * happens.
	 */
	private int appWidgetId = 0;
	public int layout;
	
	public static Bitmap getIcon(Context context, int appWidgetId) {
		Bitmap b = null;
		// A failure to read the setting counts as off, so the off icon is returned.
		if (isAirplaneEnabled(context)) {
    		int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_AIRPLANE, true);
    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
		} else {
    		int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_AIRPLANE, false);
    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
		}
		
		return b;
	}
	
	public static boolean isAirplaneEnabled(Context context) {
		log.i("# in isAirplaneEnabled");
		boolean ret = false;
		
		 try {
			 if(Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
				 ret = true;
			 } else {
				 ret = false;
			 }
		 } catch(Exception e) {
			 log.e("Error checking on airplane mode", e);
		 }
		 
		 log.i("airplane mode "+ret);
		 return ret;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		log.i("# in onReceive");
		
		// get passed in appWidgetId
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			log.i("appWidgetId is "+appWidgetId);
		}
				
		// only do rest if we have an appWidgetId
		if (appWidgetId != 0) {
			
			boolean on = false;
			
			try {
				// A missing setting reads as 0, meaning off.
				if(Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
					on = true;
				} else {
					on = false;
				}
				
				log.i("airplane mode "+on);
				Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 0 : 1);
							    
			    Intent airplaneModeCmd = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			    // The extra holds the new state, the inverse of what was just read: off before
			    // gives true.
			    airplaneModeCmd.putExtra("state", !on);
			    context.sendBroadcast(airplaneModeCmd);
			} catch(Exception e) {
				log.e("Error: problem changing the airplane settings", e);
				// Returning here skips the toast when the write or the broadcast throws.
				return;
			}
			
			
			// on is the state before toggling, so !on means the mode was just turned on.
			if (!on) {
				log.i("airplane mode is on");
				Toast.makeText(context, "Airplane mode is On", Toast.LENGTH_SHORT).show();
			} else {
				log.i("airplane mode is off");
				Toast.makeText(context, "Airplane mode is Off", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

}
