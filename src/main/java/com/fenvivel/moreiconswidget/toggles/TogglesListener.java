/*
 * Refreshes toggle icons when the system reports a state change: each broadcast action is mapped
 * to one or more toggle package names, the widget ids stored for those names are read from
 * SQLDatabase, and MoreIconsConstants.updateWidgets redraws them. Null or unmatched actions are
 * only logged, and any exception raised while dispatching is caught inside onReceive.
 */
package com.fenvivel.moreiconswidget.toggles;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.ArrayList;
import java.util.List;

public class TogglesListener extends BroadcastReceiver
{
	public static final AndLogger log = new AndLogger("MIW - TogglesListener").setLoggingEnabled(false);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		log.i("# in onReceive");

		try
		{
			// lookup which intent was sent
			String action = intent.getAction();

			if (action == null)
			{
				log.i("action is null");
			}
			else
			{
				log.i("action = " + action);

				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
				{
					refreshWidgets(context, MoreIconsConstants.PACKAGE_WIFI);
				}
				else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
				{
					// A ringer change can flip either the silent or the vibrate icon, so widgets
					// of both packages are refreshed.
					refreshWidgets(context, MoreIconsConstants.PACKAGE_SILENT,
							MoreIconsConstants.PACKAGE_VIBRATE);
				}
				else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
				{
					refreshWidgets(context, MoreIconsConstants.PACKAGE_AIRPLANE);
				}
				else if (action.equals("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED")
						|| action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				{
					// Either the older literal action name or BluetoothAdapter's constant
					// refreshes the bluetooth widgets.
					refreshWidgets(context, MoreIconsConstants.PACKAGE_BLUETOOTH);
				}
				else if (action.equals("com.htc.net.wimax.WIMAX_ENABLED_CHANGED"))
				{
					refreshWidgets(context, MoreIconsConstants.PACKAGE_WIMAX);
				}
				// default case
				else
				{
					log.i("unmatched action " + action);
				}
			}

		}
		catch(Exception e)
		{
		}
	}

	/**
	 * The method will update any appWidgetIds that have a matching packageNames with the
	 * packageNames specified.
	 *
	 * @param context
	 * @param packageNames
	 */
	private void refreshWidgets(Context context, String ... packageNames)
	{
		log.i("# in refreshWidgets");

		// Gathers ids across every package name; an id stored under two names is added twice.
		List<Integer> appWidgetIds = new ArrayList<Integer>();

		try
		{
			SQLDatabase db = new SQLDatabase(context);

			// loop through and find all the applicable appWidgetIds
			for (String packageName: packageNames)
			{
				log.i("looking up appWidgetIds for packageName " + packageName);

				// load the appWidgetIds
				List<Integer> tempList = db.selectAppWidgetIdsForPackage(context, packageName);

				// A null or empty result for a name is skipped.
				if (tempList != null && tempList.size() > 0)
				{
					log.i("read " + tempList.size() + " ids from the database");
					appWidgetIds.addAll(tempList);
				}
			}

			// close the database
			db.closeDatabase();
		}
		catch (Exception e)
		{
			log.e("Error: Problem reading appWidgetIds", e);
		}
		// Runs even after a failed lookup, with whatever ids were gathered before the failure,
		// possibly none.
		MoreIconsConstants.updateWidgets(context, appWidgetIds);
	}
}
