/*
 * Toggles Bluetooth each time it is started with a widget id, and supplies the on or off icon for
 * that widget. Both paths go through the BluetoothService singleton, handing it this service's
 * Application before every query or change. onStart stops Bluetooth if it is on and starts it
 * otherwise, showing a toast only when that call reports success.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.BluetoothService;

public class BluetoothToggleService extends Service {
	public static final AndLogger log = new AndLogger("MIW - BluetoothToggleService").setLoggingEnabled(false);
	
	/**
	 * Kept across onStart calls on this service instance, so an intent without extras reuses the
	 * last id; 0 means nothing is toggled.
	 */
	private int appWidgetId = 0;
	
	private boolean isBluetoothEnabled(Context context) {
		log.i("# in isBluetoothEnabled");
		boolean ret = false;
		 // Any exception here leaves ret false, so failures read as off and getIcon picks the off
		 // icon.
		 try {
			 BluetoothService bluetoothService = BluetoothService.getInstance();
			 bluetoothService.setApplication(getApplication());
				 
			 ret = bluetoothService.isBluetoothEnabled();
		 } catch(Exception e) {
			 log.e("Error checking if bluetooth is enabled", e);
		 }

		 log.i("bluetooth mode is "+ret);
		 return ret;
	}
	
	/**
	 * The icon id depends on both this widget and the current state; returns whatever
	 * loadBitmapFromDrawableId gives for that id.
	 */
	public Bitmap getIcon(Context context, int appWidgetId) {
		log.i("# in getIcon");
		Bitmap b = null;
					
		if (isBluetoothEnabled(context)) {
			log.i("Bluetooth is on");
    		int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_BLUETOOTH, true);
    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
		} else {
			log.i("Bluetooth is off");    		
    		int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_BLUETOOTH, false);
    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
		}
		
		return b;
	}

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
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			log.i("appWidgetId is "+appWidgetId);
		}
				
		// only do rest if we have an appWidgetId
		if (appWidgetId != 0) {
		    try {
		    	BluetoothService bluetoothService = BluetoothService.getInstance();
		    	bluetoothService.setApplication(getApplication());
			    	
			    if (bluetoothService.isBluetoothEnabled()) {
			    	// A false return is only logged, and the user sees no toast.
			    	if (bluetoothService.stopBluetooth()) {
						log.i("turned bluetooth off");
						Toast.makeText(this, "Bluetooth is Off", Toast.LENGTH_SHORT).show();	
					} else {
						log.i("Error turning Bluetooth off");
					}
			    } else {
			    	if (bluetoothService.startBluetooth()) {
						log.i("turned bluetooth on");
						Toast.makeText(this, "Enabling Bluetooth...", Toast.LENGTH_LONG).show();
					} else {
						log.i("Error turning Bluetooth on");
					}
			    }
		    } catch (Exception ex) {
		    	log.e("Error messing with the bluetooth", ex);
			}
		}
	  }

}
