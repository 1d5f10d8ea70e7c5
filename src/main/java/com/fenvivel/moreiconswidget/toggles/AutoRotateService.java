package com.fenvivel.moreiconswidget.toggles;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.global.AndLogger;

public class AutoRotateService extends Service {
	public static final AndLogger log = new AndLogger("MIW - AutoRotateService").setLoggingEnabled(false);
	
	private int appWidgetId = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	  public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		log.i("# in onStart");
		  
		// get passed in appWidgetId
		Bundle bundle = intent == null ? null : intent.getExtras();
		if (bundle != null) {
			// A bundle without the extra resets the id to 0. An intent with no extras keeps the id
			// from an earlier start of this instance.
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			log.i("appWidgetId is "+appWidgetId);
		}

		// only do rest if we have an appWidgetId
		if (appWidgetId != 0) {
			try {
			    // Get the current state of the auto-rotate option
			    int current = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
			    
			    // Any nonzero value counts as enabled and is switched to 0.
			    if (current == 0) { // If it is disabled then enable it
			    	Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
			    	Toast.makeText(this, "Auto Rotate On", Toast.LENGTH_SHORT).show();
			    } else {
			    	// Else it is enabled, so disable it.
			    	Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			    	Toast.makeText(this, "Auto Rotate Off", Toast.LENGTH_SHORT).show();
			    }
			} catch (Exception e) { 
				log.e("Error: "+e);
				e.printStackTrace();
			}
		}
	  }

}
