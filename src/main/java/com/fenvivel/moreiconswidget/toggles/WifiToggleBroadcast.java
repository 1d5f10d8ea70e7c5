/*
 * Turns the Wi-Fi radio on or off when a widget sends a broadcast carrying its widget id, and
 * supplies the on or off Wi-Fi icon for that widget from the current radio state. onReceive reads
 * the id into an instance field and acts only when it is valid; a toast appears only when
 * setWifiEnabled reports success. The widget is not redrawn here; the redraw is left to
 * TogglesListener's handling of the Wi-Fi state-change broadcast.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class WifiToggleBroadcast extends BroadcastReceiver
{
	public static final AndLogger log = new AndLogger("MIW - WifiToggleBroadcast").setLoggingEnabled(false);
	/**
	 * Starts invalid and is overwritten only when the intent has extras.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Returns WifiManager.isWifiEnabled, which is true only in the fully enabled state, so a radio
	 * still turning on reads as off; an exception is logged and gives false.
	 */
	public static boolean isWifiEnabled(Context context)
	{
		log.i("# in isWifiEnabled");

		boolean ret = false;
		// see if wifi is enabled
		try
		{
			WifiManager mWm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			ret = mWm.isWifiEnabled();
		}
		catch(Exception e)
		{
			log.e("Error checking if wifi is enabled", e);
		}

		log.i("wifi mode is " + ret);
		return ret;
	}

	public static Bitmap getIcon(Context context, int appWidgetId)
	{
		// load default bitmap
		Bitmap bitmap = null;

		// determine if wifi is enabled or not
		if (WifiToggleBroadcast.isWifiEnabled(context))
		{
			// get bitmap id of on icon
			int id = MoreIconsConstants.getToggleIconId(context, appWidgetId,
					MoreIconsConstants.PACKAGE_WIFI, true);

			// select the bitmap
			bitmap = MoreIconsConstants.loadBitmapFromDrawableId(context, id);
		}
		else
		{
			// get bitmap id of off icon
			int id = MoreIconsConstants.getToggleIconId(context, appWidgetId,
					MoreIconsConstants.PACKAGE_WIFI, false);

			// select the bitmap
			bitmap = MoreIconsConstants.loadBitmapFromDrawableId(context, id);
		}
		return bitmap;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		log.i("# in onReceive");

		// get appWidgetId
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			log.i("appWidgetId is " + appWidgetId);
		}

		// only act when a widget id was supplied
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			try
			{
				// change wifi
				WifiManager mWm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// The direction follows the current state: enabled turns off, anything else turns
				// on.
				if (mWm.isWifiEnabled())
				{
					// attempt to disable it
					if (mWm.setWifiEnabled(false))
					{
						log.i("turned wifi off");
						Toast.makeText(context, "Wifi is Off", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// On a false return nothing else happens: no toast and no retry.
						log.i("Error turning WiFi off");
					}
				}
				else
				{
					// attempt to enable it
					if (mWm.setWifiEnabled(true))
					{
						log.i("turned wifi on");
						Toast.makeText(context, "Wifi is On", Toast.LENGTH_SHORT).show();
					}
					else
					{
						log.i("Error turning WiFi on");
					}
				}
			}
			catch(Exception e)
			{
				log.e("Error messing with the wifi", e);
			}
		}
	}
}
