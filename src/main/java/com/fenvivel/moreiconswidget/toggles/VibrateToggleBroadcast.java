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

/**
 * Receiver for the vibrate toggle; it swaps the ringer between normal and vibrate and supplies the
 * matching widget icon.
 */
public class VibrateToggleBroadcast extends BroadcastReceiver
{
	public static final AndLogger log = new AndLogger("MIW - VibrateToggleBroadcast").setLoggingEnabled(false);
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Picks the on or off icon stored for this widget under the VIBRATE_TOGGLE key, based on the
	 * ringer mode read at call time.
	 */
	public static Bitmap getIcon(Context context, int appWidgetId)
	{
		// load default bitmap
		Bitmap bitmap = null;

		// determine if vibrate is enabled or not
		if (VibrateToggleBroadcast.isVibrateEnabled(context))
		{
			// get bitmap id of on icon
			int id = MoreIconsConstants.getToggleIconId(context, appWidgetId,
					MoreIconsConstants.PACKAGE_VIBRATE, true);

			// select the bitmap
			bitmap = MoreIconsConstants.loadBitmapFromDrawableId(context, id);
		}
		else
		{
			// get bitmap id of off icon
			int id = MoreIconsConstants.getToggleIconId(context, appWidgetId,
					MoreIconsConstants.PACKAGE_VIBRATE, false);

			// select the bitmap
			bitmap = MoreIconsConstants.loadBitmapFromDrawableId(context, id);
		}
		return bitmap;
	}

	/**
	 * True only for RINGER_MODE_VIBRATE; normal, silent or a failed read all give false.
	 */
	public static boolean isVibrateEnabled(Context context)
	{
		log.i("# in isVibrateEnabled");

		try
        {
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int mode = mAudioManager.getRingerMode();

	        log.i("ringer mode " + mode);

	        // see if it is set to vibrate
	        if (mode == AudioManager.RINGER_MODE_VIBRATE)
	        {
	        	log.i("mode is set to vibrate");
	        	return true;
	        }

		}
		catch(Exception e)
		{
			log.e("Error checking to see if vibrate was enabled", e);
		}
		return false;
	}

	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
		log.i("# in onReceive");

		// get appWidgetId
		Bundle extras = intent.getExtras();
		// Without extras the id stays INVALID_APPWIDGET_ID and the ringer is left alone.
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
				// toggle vibrate mode
				AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Only normal and vibrate are swapped; tapping vibrate while silent changes
				// nothing, so the two toggles never fight over silent mode.
				int mode = mAudioManager.getRingerMode();

				log.i("ringer mode " + mode);

				// check if it's currently normal
				if (mode == AudioManager.RINGER_MODE_NORMAL)
				{
					log.i("mode Normal");

					// The widget is not redrawn here; the icons change once TogglesListener
					// handles the ringer change.
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					Toast.makeText(context, "Vibrate mode is On", Toast.LENGTH_SHORT).show();
				}
				// check if it's currently vibrate
				else if (mode == AudioManager.RINGER_MODE_VIBRATE)
				{
					log.i("mode vibrate");
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					Toast.makeText(context, "Vibrate mode is Off", Toast.LENGTH_SHORT).show();
				}
				// the mode is silent or some other unknown state
				else
				{
					log.i("no changes were made");
				}
			}
			catch(Exception e)
			{
				log.e("Error messing with the ringer mode", e);
			}
		}
	 }
}
