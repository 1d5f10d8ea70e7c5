/*
 * Runs the shared widget update with a 2 by 8 grid on the onebyfour layout, after storing
 * LAYOUT_ONEBYFOUR for each widget id.
 */
package com.fenvivel.moreiconswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class OneByFour extends MoreIconsWidget
{
    public static final AndLogger log = new AndLogger("MIW - OneByFour").setLoggingEnabled(false);
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	log.i("# in onUpdate");
    	// These inherited instance fields must be set before super.onUpdate, which reads them to
    	// size the grid and inflate the layout.
    	wRow = 2;
        wCol = 8;
        
        wLayout = R.layout.onebyfour;
    	
	    for (int appWidgetId : appWidgetIds)
	    {
	    	log.i("setting layout onebyhree for appWidgetId " + appWidgetId);
	    	MoreIconsConstants.setLayout(context, appWidgetId, MoreIconsConstants.LAYOUT_ONEBYFOUR);
	    }
        
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
