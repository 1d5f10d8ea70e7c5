/*
 * Lists the stored widget ids in a spinner and acts on whichever id is selected. Configure opens
 * MoreIconsConfig for that id, Preview loads the widget's items, swaps in toggle and config icons
 * and shows them in a PreviewDialog, and Delete asks for confirmation and then schedules an
 * ACTION_APPWIDGET_DELETED broadcast to the provider class that matches the widget's stored
 * layout. The id list must be read in onCreate before the adapter is built. Each button handler
 * reads the spinner's current selection, and the delete path keeps the chosen id in
 * tempAppWidgetId so the dialog's listeners can use it after onClick has returned.
 */
package com.fenvivel.moreiconswidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.fenvivel.moreiconswidget.config.MoreIconsConfig;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.Localytics;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainAppAdvanced extends Activity implements View.OnClickListener {
	public static final AndLogger log = new AndLogger("MIW - MoreIconsMainApp").setLoggingEnabled(false);

	/**
	 * Filled once in onCreate and handed to the spinner's adapter as its backing list; nothing
	 * else assigns it.
	 */
	List<Integer> widgetIds;
	private Spinner spinnerWidgets;
	private Button btnOk, btnConfigure, btnPreview;
    private Button btnSpinnerDelete;
	Window window;
	
	/**
	 * Id picked for deletion; it lives in a field because the dialog's anonymous listeners run
	 * after onClick returns, and 0 means no usable selection.
	 */
	int tempAppWidgetId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.i("# in onCreate");
		
	    // Must come before setContentView, since Android rejects window feature requests once
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mainapp_advanced);

		btnOk = (Button) findViewById(R.id.done_button);
		btnOk.setOnClickListener(this);
        btnSpinnerDelete = (Button) findViewById(R.id.spinner_delete_button);
        btnSpinnerDelete.setOnClickListener(this);
		btnConfigure = (Button) findViewById(R.id.configure_button);
		btnConfigure.setOnClickListener(this);
		btnPreview = (Button) findViewById(R.id.preview_button);
		btnPreview.setOnClickListener(this);
		
		// Has to run before the adapter at the next step is created, because the adapter wraps
		// this same list.
		widgetIds = getWidgetIds();
		log.i("read in "+widgetIds.size() + " appWidgetIds");
		
		spinnerWidgets = (Spinner)findViewById(R.id.spinner_widgets);
		// ArrayAdapter shows each Integer through toString, so the entries are raw widget ids and
		// getSelectedItem later returns an Integer.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, widgetIds);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerWidgets.setAdapter(adapter);

		Localytics.tagPageView(this, "MainAppAdvanced");
	}

	/**
	 * Opens a database helper, reads the widget ids and closes it before returning, so no
	 * connection outlives this call.
	 */
	private List<Integer> getWidgetIds() {
		log.i("# in getWidgetIds");
		
		List<Integer> storedIds = null;
		
		SQLDatabase db = new SQLDatabase(this);
		storedIds = db.selectAppWidgetIds();
		db.closeDatabase();
		
		return storedIds;
	}
	
	@Override
	public void onClick(View v) {
		log.i("# in onClick");
		// Any exception thrown by a button handler ends up in the outer catch and is logged, so a
		// failed click leaves the activity open.
		try {
			// ok button
			if (v == btnOk) {
				finish();
			} else if (v == btnConfigure) {
				Localytics.tagPageView(this, "MainAppAdvanced - Config");
				
				handleConfigureClick();

            // Delete button click
            } else if (v == btnSpinnerDelete) {

				// Reset first: with an empty spinner getSelectedItem returns null, intValue
				// throws, the catch logs it, the id stays 0 and no dialog appears.
				tempAppWidgetId = 0;
				Integer selected = (Integer)spinnerWidgets.getSelectedItem();
				try {
					tempAppWidgetId = selected.intValue();
				} catch (Exception e) {
					log.i("Error in btnSpinnerDelete ", e);
				}
				
				if (tempAppWidgetId == 0) {
					log.i("appWidgetId is invalid");
				} else {
                	// setCancelable(false) means Back cannot dismiss the dialog; only Ok or Cancel
                	// close it.
                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.beta_config_delete)
                            .setTitle("Important!")
                    	           .setCancelable(false)
                    	           .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
                    	               public void onClick(DialogInterface dialog, int id) { 
                    	                   // delete the widget 
	                               			Context context = MainAppAdvanced.this; 
	                               			Intent intent;

	                               			// The stored layout picks the provider class that
	                               			// receives the delete broadcast, e.g. LAYOUT_TWOBYONE
	                               			// goes to TwoByOne, and any value that is not listed
	                               			// falls through to OneByOne.
	                               			int widgetLayout = 
		                               			(Integer)MoreIconsConstants.getPreferences(MainAppAdvanced.this, tempAppWidgetId).get(MoreIconsConstants.CONFIG_LAYOUT);
                    	               		if (widgetLayout == MoreIconsConstants.LAYOUT_FOURBYONE) 
	                               				intent = new Intent(MainAppAdvanced.this, FourByOne.class);
	                               			else if(widgetLayout == MoreIconsConstants.LAYOUT_THREEBYONE) 
	                               				intent = new Intent(MainAppAdvanced.this, ThreeByOne.class);
	                               			else if(widgetLayout == MoreIconsConstants.LAYOUT_TWOBYONE) 
	                               				intent = new Intent(MainAppAdvanced.this, TwoByOne.class);
											else if(widgetLayout == MoreIconsConstants.LAYOUT_ONEBYTWO) 
												intent = new Intent(MainAppAdvanced.this, OneByTwo.class);
											else if(widgetLayout == MoreIconsConstants.LAYOUT_ONEBYTHREE) 
												intent = new Intent(MainAppAdvanced.this, OneByThree.class);
											else if(widgetLayout == MoreIconsConstants.LAYOUT_ONEBYFOUR)
												intent = new Intent(MainAppAdvanced.this, OneByFour.class);
	                               			else
	                               				intent = new Intent(MainAppAdvanced.this, OneByOne.class);
                    	               
                           	            	// The id goes in both as the single extra and as a
                           	            	// one-element array, so a receiver reading either form
                           	            	// gets it.
                           	            	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
                           	            	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, tempAppWidgetId); 
                           	            	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { tempAppWidgetId }); 
                           	            	intent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(tempAppWidgetId))); 
                           	            	
                           	            	PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                                   context, 0, intent,
                                                   PendingIntent.FLAG_UPDATE_CURRENT);
                           	            	
                           	            	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                           	            	// Setting the alarm for the current wall-clock time
                           	            	// makes it due at once; the RTC type does not wake a
                           	            	// sleeping device.
                           	            	alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
                    	                   
                    	                   Localytics.tagPageView(MainAppAdvanced.this, "MainAppAdvanced - Delete");
                    	                   dialog.dismiss(); 
                    	               } 
                    	           }) 
                    	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
                    	               public void onClick(DialogInterface dialog, int id) { 
                    	            	   // Clearing the id on Cancel keeps a declined id from
                    	            	   // lingering in the field.
                    	            	   tempAppWidgetId = 0;
                    	                   dialog.cancel(); 
                    	               } 
                    	           });
                    
                    AlertDialog alert = builder.create();
                    alert.show();
				}				
				
			} else if (v == btnPreview) {
				// Same guard as Delete: a null selection leaves the id at 0 and the preview is
				// skipped.
				int id = 0;
				
				Integer selected = (Integer)spinnerWidgets.getSelectedItem();
				try {
					id = selected.intValue();
				} catch (Exception e) {
					log.i("Error in btnSpinnerDelete ", e);
				}
				
				if (id != 0) {
					Localytics.tagPageView(this, "MainAppAdvanced - Preview");
					previewConfig(id);
				}
			}
		}
		catch (Exception e) {
			log.e("Settings Error", e);
		}
	}
	
	/**
	 * Loads every stored item for the widget, replaces the icon of the config entry and of each
	 * recognised toggle package with a drawable from resources, then shows the map; entries for
	 * other packages keep the icon selectAllItems gave them.
	 */
	private void previewConfig(int appWidgetId) {
		log.i("# in previewConfig");
		
		SQLDatabase db = new SQLDatabase(this);
		Map<String,AppInfo> map;
		
		map = db.selectAllItems(this, appWidgetId);
		
		db.closeDatabase();
		
		// AppInfo objects are changed in place, so the dialog below sees the updated icons through
		// the same map.
		Iterator<String> it = map.keySet().iterator();
		
		while (it.hasNext()) {
			String configName = it.next();
			AppInfo appInfo = map.get(configName);
			
			if (appInfo != null && !MoreIconsConstants.isNullOrEmpty(appInfo.packageName)) {
				String packageName = appInfo.packageName;
				
				// the config button
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG)) {
					// Each package matches at most one branch, so continue skips the remaining
					// comparisons.
					appInfo.icon = this.getResources().getDrawable(R.drawable.gear);
					continue;
				}
				
				// if it's the battery package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY)) {
					
					// The toggle icon resource is resolved from this widget id and package, then
					// loaded as a drawable; the branches below repeat this for each toggle
					// package.
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_BATTERY, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);		
					continue;
				}
				
				// if it's the gps package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_GPS, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);		
					continue;
				}
				
				// if it's the brightness package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BRIGHTNESS)) {
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_BRIGHTNESS, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);							
					continue;
				}
				
				// if it's the autorotate package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AUTOROTATE)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_AUTOROTATE, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);												
					continue;
				}
				
				// if it's the bluetooth package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_BLUETOOTH, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);	
					continue;
				}
				
				// if it's the wimax package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_WIMAX, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);		
					continue;
				}
				
				// if it's the wifi package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_WIFI, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);	
					continue;
				}
				
				// if it's the vibrate package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_VIBRATE, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);	
					continue;
				}
				
				// if it's the silent package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT)) {   
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_SILENT, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);
					continue;
				}
				
				// if it's the airplane package
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE)) {
					int resIdVal = MoreIconsConstants.getToggleIconId(this, appWidgetId, MoreIconsConstants.PACKAGE_AIRPLANE, true);
					
					appInfo.icon = this.getResources().getDrawable(resIdVal);					
					continue;
				}
			}
		}
		
		// The dialog is built only after the whole map has been processed.
		PreviewDialog pd = new PreviewDialog(this, map);
		pd.setTitle("Widget Preview");
		pd.show();
	}
	
	/**
	 * Starts MoreIconsConfig for the selected widget with the same action extras and per-id data
	 * URI layout as the delete intent.
	 */
	private void handleConfigureClick() {
		log.i("# in handleConfigureClick");
		try {
			// With nothing selected, unboxing null throws; the catch logs it and no activity is
			// started.
			int appWidgetId = ((Integer)spinnerWidgets.getSelectedItem()).intValue();

			if (appWidgetId != 0) {
				
				Intent configIntent = new Intent(this, MoreIconsConfig.class);
				configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });  
				configIntent.setData(Uri.withAppendedPath(Uri.parse(MoreIconsConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
				startActivity(configIntent);
			}
		} catch (Exception e) {
			log.e("Error in mainApp",e);
		}
	}

}
