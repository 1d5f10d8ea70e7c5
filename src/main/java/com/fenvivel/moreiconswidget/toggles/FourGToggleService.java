/*
 * Toggles WiMAX, labelled 4G, when started with a widget id, and supplies its on or off icon. The
 * "wimax" system service is reached by reflection, calling getWimaxState and setWimaxEnabled by
 * name. Its raw state is mapped to STATE_DISABLED, STATE_ENABLED or STATE_INTERMEDIATE, and only
 * the first two lead to a change. Reflection failures are logged, and a failed read counts as
 * disabled.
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

import java.lang.reflect.Method;

public class FourGToggleService extends Service {
	public static final AndLogger log = new AndLogger("MIW - FourGToggleService").setLoggingEnabled(false);
	
	private int appWidgetId = 0;
	
		/**
		 * Name passed to getSystemService; if that returns null, getClass throws, and
		 * getWimaxState treats the failure as disabled.
		 */
		private static final String CONTEXT_WIMAX_SERVICE = "wimax";

		/**
		 * Raw values returned by the manager's getWimaxState; any other value maps to
		 * STATE_INTERMEDIATE.
		 */
		private static final int WIMAX_STATE_DISABLED = 1;
		private static final int WIMAX_STATE_ENABLED = 3;
		
		private static final int STATE_DISABLED = 0;
		private static final int STATE_ENABLED = 1;
		private static final int STATE_INTERMEDIATE = 2;
	
		// queries the wimax manager via reflection and maps its state to STATE_*
		private static int getWimaxState(Context context) {
			log.i("# in getWimaxState");
			   int wimaxState;
			   try {
				    Object wimaxManager = context.getSystemService(CONTEXT_WIMAX_SERVICE);
				    Method getWimaxState = wimaxManager.getClass().getMethod("getWimaxState");
				    wimaxState = (Integer) getWimaxState.invoke(wimaxManager);
			   } catch (Exception e) {
				   log.e("Could not get wimax state", e);
				   wimaxState = WIMAX_STATE_DISABLED;
			   }
			   log.i("wimax state is "+wimaxState);
			   // For example, raw 1 gives STATE_DISABLED (0), raw 3 gives STATE_ENABLED (1), and
			   // raw 2 or 4 gives STATE_INTERMEDIATE (2).
			   return wimaxState == WIMAX_STATE_DISABLED ? STATE_DISABLED : wimaxState == WIMAX_STATE_ENABLED ? STATE_ENABLED : STATE_INTERMEDIATE;
			}
		
		public Bitmap getIcon(Context context, int appWidgetId) {
			log.i("# in getIcon");
			Bitmap b = null;
			if (getWimaxState(context) == STATE_ENABLED) {
				log.i("Wimax is on");
	    		int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_WIMAX, true);
	    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
			} else if (getWimaxState(context) == STATE_DISABLED) {
				log.i("Wimax is off");
	    		int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_WIMAX, false);
	    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
			} else {
				log.i("Wimax is intermediate");
				int icon = MoreIconsConstants.getToggleIconId(context, appWidgetId, MoreIconsConstants.PACKAGE_WIMAX, false);
	    		b = MoreIconsConstants.loadBitmapFromDrawableId(context, icon);
			}
			
			return b;
		}
		
		private void toggleWimax(Context context) {
			// Reads the state again itself instead of using the caller's reading; an intermediate
			// state makes this a no-op.
			int wimaxState = getWimaxState(context);
		    try {
			    Object wimaxManager = context.getSystemService(CONTEXT_WIMAX_SERVICE);
			    Method setWimaxEnabled = wimaxManager.getClass().getMethod("setWimaxEnabled", boolean.class);
			    
			    if (wimaxState == STATE_ENABLED) {
			    	setWimaxEnabled.invoke(wimaxManager, false);
			    } else if (wimaxState == STATE_DISABLED) {
			    	setWimaxEnabled.invoke(wimaxManager, true);
			    }
		    } catch (Exception e) { 
		    	log.e("could not toggle wimax state", e);
		    }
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
			// Kept across onStart calls, so an intent without extras reuses the previous id.
			appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			log.i("appWidgetId is "+appWidgetId);
		}
		
		// only do rest if we have an appWidgetId
		if (appWidgetId != 0) {
			
			try {
				int wimaxState = getWimaxState(this);
				if (wimaxState == STATE_ENABLED) {
					// toggleWimax logs and swallows its own errors, so the toast below appears
					// whether or not the change took effect. Without the wimax service the read
					// says disabled, and "Turning 4g On..." still appears.
					toggleWimax(this);
					log.i("turning wimax off");
					Toast.makeText(this, "Turning 4g Off", Toast.LENGTH_SHORT).show();	
				} else if (wimaxState == STATE_DISABLED) {
					toggleWimax(this);
					log.i("turning wimax on");
					Toast.makeText(this, "Turning 4g On...", Toast.LENGTH_SHORT).show();
				} else {
					log.i("wimax is inbetween states");    		
					Toast.makeText(this, "4g is being updated...", Toast.LENGTH_SHORT).show();			
				} 	
		    } catch (Exception ex) {
		    	log.e("Error messing with the wimax", ex);
			}
		}
	  }

}
