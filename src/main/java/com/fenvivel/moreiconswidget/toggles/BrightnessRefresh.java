/*
 * Reapplies the current manual screen brightness and then refreshes the brightness widgets.
 * onCreate does all the work in toggleBrightness, which finishes the activity from a background
 * thread after about half a second. When the mode is automatic, only the widget refresh happens.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.List;

public class BrightnessRefresh extends Activity {
	public static final AndLogger log = new AndLogger("MIW - BrighnessRefresh").setLoggingEnabled(false);

	private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
    private static final int SCREEN_MODE_AUTO = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toggleBrightness();
    }

    private void toggleBrightness() {
    	// Captured because inside the Thread subclass below, this refers to the thread.
    	final BrightnessRefresh refresh = this;
    			
        // Any exception in this block is ignored, so the widget refresh below still runs.
        try {
        	ContentResolver cr = getContentResolver();
        	
        	// check mode
        	int mode = Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE);
        	  
        	if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
        		int curBrightnessValue = android.provider.Settings.System
        				.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        				// Writes back the value just read, so the stored setting is unchanged;
        				// only the window attribute below has an effect.
        				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 
        						curBrightnessValue);
        				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        				// Window brightness is a fraction from 0 to 1, so a setting of 255 maps to
        				// 1.0 and 128 to about 0.50.
        				layoutParams.screenBrightness = curBrightnessValue / (float)255;
        				getWindow().setAttributes(layoutParams);
        	}
        } catch(Exception ex) { }
        
        // update widgets
        try {
			SQLDatabase database = new SQLDatabase(this);
			List<Integer> ids = database.selectAppWidgetIdsForPackage(this, MoreIconsConstants.PACKAGE_BRIGHTNESS);
			database.closeDatabase();
			
			log.i("updating battery widgets "+ids);
    		MoreIconsConstants.updateWidgets(this, ids);
		} catch (Exception ex) {
			log.e("Error: Problem getting appWidgetIds for PACKAGE_BRIGHTNESS and updating widgets", ex);
		}
        
        // finish activity in 0.5s
        Thread timer = new Thread() {
        	@Override
        	public void run () {
        		try {
        			// An interrupt ends the wait early, and finally still closes the activity.
        			sleep(500);
        		} catch (InterruptedException e) {
        		} finally {
        			refresh.finish();
        		}
		    }
		};
		timer.start();
    }
    
}
