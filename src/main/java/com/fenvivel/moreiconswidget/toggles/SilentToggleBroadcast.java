/*
 * Toggles the phone ringer between normal and silent when a widget sends a broadcast carrying its
 * widget id, and picks the on or off icon for the silent toggle from the current ringer mode.
 * getIcon reads state through isSilentEnabled, so the icon shows on only in silent mode, never in
 * vibrate. onReceive stores the widget id in an instance field and changes the ringer only when
 * that id is valid; it does not redraw the widget itself.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class SilentToggleBroadcast extends BroadcastReceiver
{
	public static final AndLogger log = new AndLogger("MIW - SilentToggleBroadcast").setLoggingEnabled(false);
	/**
	 * Starts invalid; onReceive overwrites it only when the intent has extras, so a broadcast with
	 * no extras leaves whatever value the field already held.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Calls isSilentEnabled once, then asks MoreIconsConstants for the on (true) or off (false)
	 * icon id for this widget's silent toggle and loads that drawable as a bitmap.
	 */
	public static Bitmap getIcon(Context context, int appWidgetId)
	{
		// load default bitmap
		Bitmap bitmap = null;

		// determine if silent is enabled or not
		if (SilentToggleBroadcast.isSilentEnabled(context))
		{
			// get bitmap id of on icon
			int id = MoreIconsConstants.getToggleIconId(context, appWidgetId,
					MoreIconsConstants.PACKAGE_SILENT, true);

			// select the bitmap
			bitmap = MoreIconsConstants.loadBitmapFromDrawableId(context, id);
		}
		else
		{
			// get bitmap id of off icon
			int id = MoreIconsConstants.getToggleIconId(context, appWidgetId,
					MoreIconsConstants.PACKAGE_SILENT, false);

			// select the bitmap
			bitmap = MoreIconsConstants.loadBitmapFromDrawableId(context, id);
		}
		return bitmap;
	}

	/**
	 * True only for RINGER_MODE_SILENT; normal and vibrate give false, and an exception while
	 * reading the mode is logged and also gives false.
	 */
	public static boolean isSilentEnabled(Context context)
	{
		log.i("# in isSilentEnabled");

	      try
	      {
	    	  AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	          int mode = mAudioManager.getRingerMode();

	          log.i("ringer mode " + mode);

	          // check if it's currently silent
	          if (mode == AudioManager.RINGER_MODE_SILENT)
	          {
	        	  log.i("silent mode is enabled");
	        	  return true;
	          }
	      }
	      catch(Exception e)
	      {
	    	  log.e("Error problem checking is silent is enabled", e);
	      }
	      return false;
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
				// toggle silent mode
	            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	            int mode = mAudioManager.getRingerMode();

		        log.i("ringer mode " + mode);

		        // check if it's currently normal
		        if (mode == AudioManager.RINGER_MODE_NORMAL)
		        {
		        	log.i("mode Normal");

		        	// Icons are not redrawn here; the ringer change is left to TogglesListener,
		        	// which refreshes the silent and vibrate widgets.
		        	mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		        	Toast.makeText(context, "Silent mode is On", Toast.LENGTH_SHORT).show();
		        }
		        // check if it's currently silent
		        else if (mode == AudioManager.RINGER_MODE_SILENT)
		        {
		        	log.i("mode silent");

		        	mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		        	Toast.makeText(context, "Silent mode is Off", Toast.LENGTH_SHORT).show();
		        }
		        // the mode is vibrate or some other unknown state
		        else
		        {
		        	// Vibrate is left as it is, so in vibrate mode this toggle does nothing.
		        	log.i("no changes were made");
		        }
	        }
	        catch(Exception e)
	        {
	        	log.e("Error trying to mess with the ringer mode", e);
	        }
		}
	 }
}
