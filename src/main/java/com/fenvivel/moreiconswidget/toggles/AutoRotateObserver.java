/*
 * Refreshes the auto-rotate widgets whenever the observed content changes: onChange loads their
 * ids from the database, closes it, and passes the ids to MoreIconsConstants.updateWidgets.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.List;

public class AutoRotateObserver extends ContentObserver {
	public static final AndLogger log = new AndLogger("MIW - AutoRotateObserver").setLoggingEnabled(false);
	/**
	 * Kept for the database lookup and widget updates in onChange, which receives no context of
	 * its own.
	 */
	private Context context;

	public AutoRotateObserver(Context context, Handler handler) {
		super(handler);
		log.d("# in AutoRotateObserver");
		this.context = context;
	}

	@Override
	public boolean deliverSelfNotifications() {
		// Returning true means changes flagged as self changes are delivered too.
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		log.d("# in onChange");
		
		try {
			SQLDatabase database = new SQLDatabase(context);
			List<Integer> ids = database.selectAppWidgetIdsForPackage(context, MoreIconsConstants.PACKAGE_AUTOROTATE);
			// Any exception from the lookup skips the widget update and is only logged.
			database.closeDatabase();
			
			log.i("updating auto rotate widgets "+ids);
    		MoreIconsConstants.updateWidgets(context, ids);
		} catch (Exception ex) {
			log.e("Error: Problem getting appWidgetIds for PACKAGE_AUTOROTATE and updating widgets", ex);
		}

	}
}
