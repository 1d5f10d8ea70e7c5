/*
 * Widget provider variant that, on each update, sets a two-row by six-column grid and the
 * threebyone layout, records that layout type for every widget id received, then passes the ids to
 * the inherited onUpdate.
 */
package com.fenvivel.moreiconswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class ThreeByOne extends MoreIconsWidget {
	public static final AndLogger log = new AndLogger("MIW - ThreeByOne").setLoggingEnabled(false);

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		log.i("# in onUpdate");
		wRow = 2;
		wCol = 6;
		wLayout = R.layout.threebyone; 
		
		// An empty id array stores nothing here, but super.onUpdate is still called afterwards.
		for (int appWidgetId : appWidgetIds)
		{
		    log.i("setting layout threebyone for appWidgetId " + appWidgetId);
		    MoreIconsConstants.setLayout(context, appWidgetId, MoreIconsConstants.LAYOUT_THREEBYONE);	// store the layout type of this widget
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
