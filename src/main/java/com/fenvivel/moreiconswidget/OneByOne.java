/*
 * Widget provider variant that, on each update, sets a two-row by two-column grid and the onebyone
 * layout, records that layout type for every widget id received, then passes the ids to the
 * inherited onUpdate.
 */
package com.fenvivel.moreiconswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class OneByOne extends MoreIconsWidget {
	
    public static final AndLogger log = new AndLogger("MIW - OneByOne").setLoggingEnabled(false);

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		log.i("# in onUpdate");
		// These are assigned before super.onUpdate runs, so the inherited update sees this
		// variant's grid size and layout.
		wRow = 2;
		wCol = 2;
		wLayout = R.layout.onebyone; 
		
		for (int appWidgetId : appWidgetIds)
		{
		    log.i("setting layout onebyone for appWidgetId " + appWidgetId);
		    MoreIconsConstants.setLayout(context, appWidgetId, MoreIconsConstants.LAYOUT_ONEBYONE);	// store the layout type of this widget
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
}
