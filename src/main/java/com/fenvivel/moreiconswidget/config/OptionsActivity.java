package com.fenvivel.moreiconswidget.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.MoreIconsWidget;
import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.ColorPickerDialog;
import com.fenvivel.moreiconswidget.utils.Localytics;

import java.util.Map;

public class OptionsActivity extends Activity implements View.OnClickListener, ColorPickerDialog.OnColorChangedListener {
	
	public static final AndLogger log = new AndLogger("MIW - OptionsActivity").setLoggingEnabled(false);
    private Button btnDone;
    private Button btnHelp;
    private CheckBox chbxVibrateMode;
    private CheckBox chbxHideConfig;
    private CheckBox chbxAnalytics;
    private CheckBox chbxOldToggles;
    private CheckBox checkboxDebugMode;
    private RadioButton labelOnRB;
    private RadioButton labelOffRB;
    private Button colorPickerBtn;
    private CheckBox checkboxHeroFix;
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    int layout;
    int labelMode;
    private int iconColor;
    boolean configured;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        log.i("# in onCreate");
        
        // This must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	Intent launchIntent = getIntent();
    	Bundle extras = launchIntent.getExtras();
    	if (extras != null) {
    		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            log.i("appWidgetId is " + appWidgetId);
            // Set the result to CANCELED.  This will cause the widget host to cancel
            // out of the widget placement if the user presses the back button.
            Intent cancelResultValue = new Intent();
            cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, cancelResultValue);
        } else {
        	this.finish();
        }
    	
    	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
    	// These casts unbox directly, so getPreferences must return all four keys. A missing key
    	// throws here.
    	layout = (Integer)prefs.get("moreicons_layout-%d");
    	configured = (Boolean)prefs.get("moreicons_configured-%d");
    	labelMode = (Integer)prefs.get("moreicons_label_mode-%d");
    	iconColor = (Integer)prefs.get("moreicons_icon_color-%d");
        
        log.i("appWidgetId is " + appWidgetId + " and layout is " + layout);

        // Set up the main UI
        setContentView(R.layout.options_layout);
        
        // Find and set up the checkboxes
        checkboxDebugMode = setupCheckBox(appWidgetId, "moreicons_debug_mode-%d", R.id.debug_checkbox);
        chbxVibrateMode = setupCheckBox(appWidgetId, "moreicons_vibrate_mode-%d", R.id.vibrate_checkbox);
        chbxHideConfig = setupCheckBox(appWidgetId, "moreicons_hide_config_icon-%d", R.id.hideconfig_checkbox);
        chbxAnalytics = setupCheckBox(appWidgetId, "moreicons_analytics_mode-%d", R.id.analytics_checkbox);  
        chbxOldToggles = setupCheckBox(appWidgetId, "moreicons_old_toggle_icons-%d", R.id.oldtoggle_checkbox);  
        
        // When unlicensed, the checkbox still shows the stored state but cannot be toggled.
        if(Localytics.UNLICENSED){
        	chbxAnalytics.setEnabled(false);
        	TextView analTV = (TextView) findViewById(R.id.analytics_description);
        	analTV.setText("License could not be verified, analytics cannot be disabled");
        }
        
        // Find and set up the radiobuttons
        labelOnRB = setupRadioButton(appWidgetId, "moreicons_label_mode-%d", R.id.show_option);  
        labelOffRB = setupRadioButton(appWidgetId, "moreicons_label_mode-%d", R.id.noshow_option);  
        // Label mode 1 selects "show" and mode 2 selects "no show". Any other value leaves both
        // radio buttons unchecked.
        if ((labelMode == 1) && (null != labelOnRB)) {
        	labelOnRB.setChecked(true);        	
        } else if ((labelMode == 2) && (null != labelOffRB)) {
        	labelOffRB.setChecked(true);        	
        }
        
        colorPickerBtn = (Button)this.findViewById(R.id.pickButton);
        colorPickerBtn.setOnClickListener(this);
        System.out.println("Options: " + iconColor);
        
        // The stored value is an index, and it is turned back into a color to paint the swatch.
        int color = getColor_2(iconColor);
     	PaintDrawable box = new PaintDrawable(color);
    	// setCompoundDrawables draws using the drawable's own bounds, and PaintDrawable has no
    	// intrinsic size. Without these bounds the swatch would not appear. The result is a 48 by
    	// 32 pixel box with rounded corners.
    	box.setCornerRadius(8); 
    	box.setBounds(0, 0, 48, 32); 
    	colorPickerBtn.setCompoundDrawables(null, null, box, null);
    	
    	btnDone = (Button) this.findViewById(R.id.done_button);
    	btnDone.setOnClickListener(this);
    	
    	btnHelp = (Button) this.findViewById(R.id.help_button);
    	btnHelp.setOnClickListener(this);
    	
    	checkboxHeroFix = (CheckBox) findViewById(R.id.herofix_checkbox);
    	checkboxHeroFix.setOnClickListener(this);
    	if (MoreIconsConstants.doSprintHeroFix(this)) {
    		checkboxHeroFix.setChecked(true);
    	} else {
    		checkboxHeroFix.setChecked(false);
    	}
    	
		Localytics.tagPageView(this, "OptionsActivity");
    }
	
	// Maps a color value to its stored index and a stored index back to its color value
	private int getColor_2(int colorInt) {
		switch(colorInt) {
		case Color.RED:
			return 3;
		case Color.BLUE:
			return 2;
		case Color.YELLOW:
			return 1;
		case -14513374:
			return 4;
		case -29696:
			return 5;
		case 3:
			return Color.RED;
		case 1:
			return Color.YELLOW;
		case 2:
			return Color.BLUE;
		case 4:
			return -14513374;
		case 5:
			return -29696;
		default:
			return 1;
		}
    }
	
    /**
     * The listener is attached before the initial state is set. setChecked does not fire an
     * OnClickListener, so loading the screen writes nothing back to preferences.
     */
    private CheckBox setupCheckBox(int appWidgetId, String mode, int layoutId) {
    	CheckBox cb = (CheckBox) this.findViewById(layoutId);
        cb.setOnClickListener(this);
    	if (MoreIconsConstants.isCheckBoxMode(this, mode, appWidgetId)) {
    		cb.setChecked(true);
    	} else {
    		cb.setChecked(false);
    	}
    	return cb;
    }
    
    /**
     * The checked state is set by the caller from labelMode, and only the click listener is
     * attached here.
     */
    private RadioButton setupRadioButton(int appWidgetId, String mode, int layoutId) {
    	RadioButton rb = (RadioButton) this.findViewById(layoutId);
        rb.setOnClickListener(this);
    	return rb;
    }
    
    /**
     * Views are matched by identity against the fields set in onCreate. Any exception from a
     * handler is logged and swallowed, so the screen stays open.
     */
    public void onClick(View v) {
    	try {
    		if(v == checkboxDebugMode) {
    			onClickedDebugModeCheckbox();
    		} else if (v == chbxOldToggles) {
    			onClickedOldToggleIconsCheckbox();
    		} else if(v == chbxVibrateMode) {
    			onClickedVibrateModeCheckbox();
    		} else if(v == chbxHideConfig) {
    			onClickedCheckbox(chbxHideConfig, "moreicons_hide_config_icon-%d");
    		} else if(v == chbxAnalytics){
    			onClickedAnalytics();
    		} else if(v == colorPickerBtn){
    			ColorPickerDialog cpd = new ColorPickerDialog(this, this, getColor_2(iconColor), true, "Choose A Color");
    			cpd.show();
    		} else if(v == btnDone) {
    			this.finish();
    		} else if(v == labelOnRB) {
    			onClickedLabelRadioButton(1);
    		} else if(v == labelOffRB) {
    			onClickedLabelRadioButton(2);
    		} else if (v == btnHelp) {
    			// Help opens over this screen, and the result set in onCreate stays in place.
    			Intent intent = new Intent(this, HelpListActivity.class);
    			super.startActivity(intent);
    		} else if (v == checkboxHeroFix) {
    			onClickedHeroFixCheckbox();
    		}
    	} catch (Exception e) {
			log.e("Options Error", e);;
		}

    }

	private void onClickedDebugModeCheckbox() { 
		log.i("# in onClickedDebugModeCheckbox");
		boolean checked=false;
		if (checkboxDebugMode.isChecked()) {
			checked=true;
			// This flag is static and affects logging in the whole process right away. The stored
			// preference, by contrast, is per widget or per layout.
			AndLogger.userLoggingEnabled=true;
		} else {
			AndLogger.userLoggingEnabled=false;
		}
		// When doSprintHeroFix is true, the setting is keyed by the widget's layout number instead
		// of its widget id. Every widget with that layout then reads the same value. For example,
		// layout 201 writes "moreicons_debug_mode-201".
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	getSharedPreferences("MoreIconsConfig", 0).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get("moreicons_layout-%d");
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putBoolean(String.format("moreicons_debug_mode-%d", tmpAppWidgetId), checked);
            log.i("debug mode is " + checked);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the debug mode ", e);
        }
	}
	
	private void onClickedAnalytics() { 
		log.i("# in onClickedAnalytics");
		boolean checked = false;

		if (chbxAnalytics.isChecked()) {
			checked=true;
		}
		
        try {
            SharedPreferences.Editor editor =
            		getSharedPreferences("MoreIconsConfig", 0).edit();
            // This key is stored literally, without formatting in an id. One value therefore
            // covers every widget, and the layout redirect used by the other settings does not
            // apply here.
            editor.putBoolean("moreicons_analytics_mode-%d", checked);
            log.i("analytics mode is " + checked);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the analytics mode ", e);
        }
	}
	
	private void onClickedOldToggleIconsCheckbox() { 
		log.i("# in onClickedOldToggleIconsCheckbox");
		boolean checked = false;

		if (chbxOldToggles.isChecked()) {
			checked=true;
		}
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	getSharedPreferences("MoreIconsConfig", 0).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get("moreicons_layout-%d");
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putBoolean(String.format("moreicons_old_toggle_icons-%d", tmpAppWidgetId), checked);
            log.i("old toggle icons mode is " + checked);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the old toggle icons mode ", e);
        }
	}
	
	private void onClickedLabelRadioButton(int mode) { 
		log.i("# in onClickedLabelRadioButton");
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	getSharedPreferences("MoreIconsConfig", 0).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get("moreicons_layout-%d");
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            // Mode 1 means labels are shown and mode 2 means they are hidden. These match the
            // values read in onCreate.
            editor.putInt(String.format("moreicons_label_mode-%d", tmpAppWidgetId), mode);
            log.i("label mode is " + mode);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the label mode ", e);
        }
	}
	
	private void onClickedVibrateModeCheckbox() { 
		log.i("# in onClickedVibrateModeCheckbox");
		boolean checked = false;
		
		if (chbxVibrateMode.isChecked()) {
			checked=true;
		}
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	    getSharedPreferences("MoreIconsConfig", 0).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get("moreicons_layout-%d");
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putBoolean(String.format("moreicons_vibrate_mode-%d", tmpAppWidgetId), checked);
            log.i("vibrate mode is " + checked + " for appWidgetId " + tmpAppWidgetId);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the vibrate mode ", e);
        }
	}
	
	private void onClickedCheckbox(CheckBox checkbox, String checkboxName) { 
		log.i("# in onClickedCheckbox - " + checkboxName);
		boolean checked = false;
		
		if (checkbox.isChecked()) {
			checked=true;
		}
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	    getSharedPreferences("MoreIconsConfig", 0).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get("moreicons_layout-%d");
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            // checkboxName is a format template with a single %d for the id. The hide-config key
            // is the only one routed through here.
            editor.putBoolean(String.format(checkboxName, tmpAppWidgetId), checked);
            log.i("vibrate mode is " + checked + " for appWidgetId " + tmpAppWidgetId);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the " + checkboxName + " mode ", e);
        }
	}

    private void onClickedHeroFixCheckbox() {
    	log.i("# in onClickedHeroFixCheckbox");
    	// isChecked already reflects the click, so an unchecked box means the user is turning the
    	// fix off.
    	if (!checkboxHeroFix.isChecked()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.hero_fix_string)
    		.setTitle("For Sprint Hero!")
    		       .setCancelable(false)
    		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   
    		        	   log.i("Deleting hero widgets");
    		       		// These ids match the ids that fix mode writes under: 0 and the layout
    		       		// numbers. Deleting them drops settings that were keyed by layout.
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 0);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 101);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 201);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 301);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 401);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 102);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 103);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 104);
    		    		
    		        	   SharedPreferences config =
    					            getSharedPreferences("MoreIconsConfig", 0);
    		        		SharedPreferences.Editor configEditor = config.edit();
    						// The flag is removed rather than set to false.
    						configEditor.remove("SprintHeroFix");
    						configEditor.commit();
    		        	   
    						// This runs after the flag change, so that getPreferences resolves the
    						// layout under the new mode.
    						setConfigIcon();
    		        	   
    		        	   dialog.dismiss();
    		           }
    		       })
    		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                checkboxHeroFix.setChecked(true);
    		                dialog.cancel();
    		           }
    		       });
    		// The dialog is not cancelable. The user must pick Ok or Cancel, and the preference
    		// changes happen only on Ok.
    		AlertDialog alert = builder.create();
    		alert.show();
    	} else {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.hero_fix_string)
    		.setTitle("For Sprint Hero!")
    		       .setCancelable(false)
    		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   log.i("Enabling hero fix, deleting widget " + appWidgetId);
    		        	   // Once the fix is on, this widget's settings are read by layout, so its
    		        	   // per-id state is deleted first.
    		        	   MoreIconsWidget.deleteWidget(OptionsActivity.this, appWidgetId);
    		        	   SharedPreferences.Editor editor =
    		    	            	    getSharedPreferences("MoreIconsConfig", 0).edit();
    		    				editor.putBoolean("SprintHeroFix", true);
    		    				editor.commit();
    		    				
    		    				// The layout is written back under the widget's own id, where
    		    				// getPreferences reads it to find the layout-keyed settings, and
    		    				// under id 0, where switching the fix off finds them to delete.
    		    				MoreIconsConstants.setLayout(OptionsActivity.this, appWidgetId, layout);
    		    				MoreIconsConstants.setLayout(OptionsActivity.this, 0, layout);
    		    				
    		        	   setConfigIcon();
    		        	   
    		        	   dialog.dismiss();
    		           }
    		       })
    		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   checkboxHeroFix.setChecked(false);
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }

	/**
	 * Each layout number maps to the slot that receives the config shortcut. 101 uses r2c2, 201
	 * and 102 use r2c4, 301 and 103 use r2c6, and 401 and 104 use r2c8. Any other layout is left
	 * unchanged.
	 */
	public void setConfigIcon() {
		Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
		int layout = (Integer)prefs.get("moreicons_layout-%d");
		if (layout == 101) {
			 log.i("Setting config icon for layout_onebyone");
			 AppInfo appInfo = new AppInfo("com.fenvivel.moreiconswidget.CONFIG");
			 MoreIconsConstants.savePackage(this, appWidgetId, "moreicons_r2c2_%s-%d", appInfo);
		 } else if ((layout == 201) || (layout == 102)) {
			 log.i("Setting config icon for layout_twobyone");
			 AppInfo appInfo = new AppInfo("com.fenvivel.moreiconswidget.CONFIG");
			 MoreIconsConstants.savePackage(this, appWidgetId, "moreicons_r2c4_%s-%d", appInfo);
		 } else if ((layout == 301) || (layout == 103)) {
			 log.i("Setting config icon for layout_threebyone");
			 AppInfo appInfo = new AppInfo("com.fenvivel.moreiconswidget.CONFIG");
			 MoreIconsConstants.savePackage(this, appWidgetId, "moreicons_r2c6_%s-%d", appInfo);
		 } else if ((layout == 401) || (layout == 104)) {
			 log.i("Setting config icon for layout_fourbyone");
			 AppInfo appInfo = new AppInfo("com.fenvivel.moreiconswidget.CONFIG");
			 MoreIconsConstants.savePackage(this, appWidgetId, "moreicons_r2c8_%s-%d", appInfo);
		 }
	}
	

	/**
	 * The picker passes a color value, but the index is what gets stored. For example, Color.BLUE
	 * is saved as 2. A color not listed in getColor_2 is saved as 1.
	 */
	public void colorChanged(int color) {
		log.i("# in colorChanged");
		iconColor = getColor_2(color);
		PaintDrawable box = new PaintDrawable(color);
    	box.setCornerRadius(8); 
    	box.setBounds(0, 0, 48, 32); 
    	colorPickerBtn.setCompoundDrawables(null, null, box, null);
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            		getSharedPreferences("MoreIconsConfig", 0).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get("moreicons_layout-%d");
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putInt(String.format("moreicons_icon_color-%d", tmpAppWidgetId), iconColor);
            log.i("icon color is " + color + " for appWidgetId " + tmpAppWidgetId);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the icon color mode ", e);
        }
	}
}
