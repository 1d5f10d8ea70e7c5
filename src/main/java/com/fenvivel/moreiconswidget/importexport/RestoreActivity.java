/*
 * Opens a tabbed screen whose two tabs both run RestoreTab, one given the SD card backup folder
 * and one the data folder. The widget id and folder reach each tab through intent extras. As in
 * export, the id is read from the launch extras and a canceled result is set first.
 */
package com.fenvivel.moreiconswidget.importexport;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.Localytics;

public class RestoreActivity extends TabActivity {
	/**
	 * Extra key under which each tab's intent carries the folder path.
	 */
	public static final String FOLDER_ID = "folder_id";
	private int appWidgetId;
	private TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set appWidgetId
		{
			Intent launchIntent = getIntent();
			Bundle extras = launchIntent.getExtras();
	
			// A missing extra falls back to INVALID_APPWIDGET_ID. The canceled result is set
			// before the tabs are built; finish() does not stop the rest of onCreate.
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				Intent cancelResultValue = new Intent();
				cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_CANCELED, cancelResultValue);
				
				if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					finish();
				}
			}
			else {
				finish();
			}
		}
		
		setContentView(R.layout.restore);
		Localytics.tagPageView(this, "RestoreActivity");
		
		tabHost = getTabHost();
		
		// SD Card tab
		Intent tab1Intent = new Intent(this, RestoreTab.class);
		tab1Intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		tab1Intent.putExtra(FOLDER_ID, MoreIconsConstants.SDCARD_FOLDER);
		// The tag strings only identify the tabs inside this host; the user sees the indicator
		// text and icon.
		tabHost.addTab(tabHost.newTabSpec("tab_test1")
				.setIndicator("SD Card", getResources().getDrawable(R.drawable.ic_menu_upload))
				.setContent(tab1Intent));
		
		
		// Recent Backups tab
		Intent tab2Intent = new Intent(this, RestoreTab.class);
		tab2Intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		tab2Intent.putExtra(FOLDER_ID, MoreIconsConstants.DATA_FOLDER);
		tabHost.addTab(tabHost.newTabSpec("tab_test2")
				.setIndicator("Recents", getResources().getDrawable(R.drawable.ic_menu_recent_history))
				.setContent(tab2Intent));
		
		// The SD Card tab is selected when the screen opens.
		tabHost.setCurrentTab(0);
	}
	
}
