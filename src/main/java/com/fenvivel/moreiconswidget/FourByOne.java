/*
 * Widget provider for the fourbyone layout: each update sets wRow to 2, wCol to 8 and the
 * fourbyone layout resource, stores LAYOUT_FOURBYONE for every widget ID, and only then hands
 * drawing to MoreIconsWidget.onUpdate.
 */
package com.fenvivel.moreiconswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class FourByOne extends MoreIconsWidget {

	public static final AndLogger log = new AndLogger("MIW - FourByOne").setLoggingEnabled(false);

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		log.i("# in onUpdate");
		wRow = 2;
		wCol = 8;
		wLayout = R.layout.fourbyone;

		for (int appWidgetId : appWidgetIds) {
			log.i("setting layout fourbyone for appWidgetId " + appWidgetId);
			MoreIconsConstants.setLayout(context, appWidgetId, MoreIconsConstants.LAYOUT_FOURBYONE);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
