/*
 * Widget provider variant that, on each update, sets a two-row by four-column grid and the
 * onebytwo layout, records that layout type for every widget id received, then passes the ids to
 * the inherited onUpdate.
 */
package com.fenvivel.moreiconswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class OneByTwo extends MoreIconsWidget {
	public static final AndLogger log = new AndLogger("MIW - OneByTwo").setLoggingEnabled(false);

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		log.i("# in onUpdate");
		// These are assigned before the super call, so the inherited update sees this variant's
		// grid size and layout.
		wRow = 2;
		wCol = 4;
		wLayout = R.layout.onebytwo; 
		
		for (int appWidgetId : appWidgetIds)
		{
		    log.i("setting layout onebytwo for appWidgetId " + appWidgetId);
		    MoreIconsConstants.setLayout(context, appWidgetId, MoreIconsConstants.LAYOUT_ONEBYTWO);	// store the layout type of this widget
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
	}	

}
