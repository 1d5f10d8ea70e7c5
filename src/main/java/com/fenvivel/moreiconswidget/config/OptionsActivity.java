/*
 * Lets the user change a home-screen widget's settings, writing each change to the shared
 * CONFIG_NAME preferences file the moment a control is clicked rather than on exit. onCreate reads
 * the widget id from the launch intent, loads the current values through
 * MoreIconsConstants.getPreferences, and binds the controls to the single onClick dispatcher,
 * which routes each click to its own handler. Most per-widget settings live under format-string
 * keys filled with the widget id, but while doSprintHeroFix reports true the handlers fill them
 * with the widget's stored layout value instead. The color picker reports back through
 * colorChanged, and toggling the doSprintHeroFix checkbox deletes stored widget data behind a
 * confirmation dialog.
 */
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

/**
 * Acts as its own click listener and color picker listener, so every control and the picker call
 * back into this instance, which tells them apart by comparing against the fields below by
 * reference.
 */
public class OptionsActivity extends Activity implements View.OnClickListener, ColorPickerDialog.OnColorChangedListener {
	
	/**
	 * Built with setLoggingEnabled(false); whether the log calls below print depends on how
	 * AndLogger combines that with its static userLoggingEnabled flag.
	 */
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
    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no extras; the preference keys
     * below are built from this value or, under doSprintHeroFix, from the layout.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * layout, labelMode, iconColor and configured are filled once in onCreate from the stored
     * preferences; iconColor holds a stored index, not a color value, and goes through
     * convertColor before it is drawn or handed to the picker.
     */
    int layout;
    int labelMode;
    private int iconColor;
    boolean configured;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        log.i("# in onCreate");
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	Intent launchIntent = getIntent();
    	Bundle extras = launchIntent.getExtras();
    	if (extras != null) {
    		// An extras bundle without the id falls back to INVALID_APPWIDGET_ID rather than
    		// throwing.
    		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            log.i("appWidgetId is " + appWidgetId);
            // Set the result to CANCELED.  This will cause the widget host to cancel
            // out of the widget placement if the user presses the back button.
            Intent cancelResultValue = new Intent();
            cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, cancelResultValue);
        } else {
        	// finish() only schedules the close, so onCreate keeps running below with appWidgetId
        	// still INVALID_APPWIDGET_ID.
        	this.finish();
        }
    	
    	// Each value is cast and unboxed directly, so a map lacking any of these four keys throws
    	// NullPointerException here and onCreate fails.
    	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
    	layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
    	configured = (Boolean)prefs.get(MoreIconsConstants.CONFIGURED);
    	labelMode = (Integer)prefs.get(MoreIconsConstants.LABEL_MODE);
    	iconColor = (Integer)prefs.get(MoreIconsConstants.ICON_COLOR);
        
        log.i("appWidgetId is " + appWidgetId + " and layout is " + layout);

        // Set up the main UI
        setContentView(R.layout.options_layout);
        
        // Find and set up the checkboxes
        checkboxDebugMode = setupCheckBox(appWidgetId, MoreIconsConstants.DEBUG_MODE, R.id.debug_checkbox);
        chbxVibrateMode = setupCheckBox(appWidgetId, MoreIconsConstants.VIBRATE_MODE, R.id.vibrate_checkbox);
        chbxHideConfig = setupCheckBox(appWidgetId, MoreIconsConstants.HIDE_CONFIG_ICON, R.id.hideconfig_checkbox);
        // onClickedAnalytics writes this key without the widget id, so the value behind this box
        // is shared by all widgets.
        chbxAnalytics = setupCheckBox(appWidgetId, MoreIconsConstants.ANALYTICS_OPTOUT, R.id.analytics_checkbox);  
        chbxOldToggles = setupCheckBox(appWidgetId, MoreIconsConstants.OLD_TOGGLE_ICONS, R.id.oldtoggle_checkbox);  
        
        // With Localytics.UNLICENSED set the box is disabled, so its stored value cannot be
        // changed from this screen.
        if(Localytics.UNLICENSED){
        	chbxAnalytics.setEnabled(false);
        	TextView analTV = (TextView) findViewById(R.id.analytics_description);
        	analTV.setText("License could not be verified, analytics cannot be disabled");
        }
        
        // Find and set up the radiobuttons
        labelOnRB = setupRadioButton(appWidgetId, MoreIconsConstants.LABEL_MODE, R.id.show_option);  
        labelOffRB = setupRadioButton(appWidgetId, MoreIconsConstants.LABEL_MODE, R.id.noshow_option);  
        // Only the two known label modes select a button; any other stored labelMode leaves both
        // radio buttons unchecked.
        if ((labelMode == MoreIconsConstants.LABEL_MODE_ON) && (null != labelOnRB)) {
        	labelOnRB.setChecked(true);        	
        } else if ((labelMode == MoreIconsConstants.LABEL_MODE_OFF) && (null != labelOffRB)) {
        	labelOffRB.setChecked(true);        	
        }
        
        colorPickerBtn = (Button)this.findViewById(R.id.pickButton);
        colorPickerBtn.setOnClickListener(this);
        System.out.println("Options: " + iconColor);
        
        // iconColor is a stored index, so it is turned into a color here; for example a stored
        // ICON_COLOR_BLUE becomes Color.BLUE for the swatch.
        int color = convertColor(iconColor);
     	PaintDrawable box = new PaintDrawable(color);
    	box.setCornerRadius(8); 
    	// setCompoundDrawables expects the drawable to have bounds already, so the 48 by 32 swatch
    	// is sized before it is placed to the right of the button text.
    	box.setBounds(0, 0, 48, 32); 
    	colorPickerBtn.setCompoundDrawables(null, null, box, null);
    	
    	btnDone = (Button) this.findViewById(R.id.done_button);
    	btnDone.setOnClickListener(this);
    	
    	btnHelp = (Button) this.findViewById(R.id.help_button);
    	btnHelp.setOnClickListener(this);
    	
    	checkboxHeroFix = (CheckBox) findViewById(R.id.herofix_checkbox);
    	checkboxHeroFix.setOnClickListener(this);
    	// The fix flag is read without a widget id, so this checkbox shows one setting shared by
    	// all widgets.
    	if (MoreIconsConstants.doSprintHeroFix(this)) {
    		checkboxHeroFix.setChecked(true);
    	} else {
    		checkboxHeroFix.setChecked(false);
    	}
    	
		Localytics.tagPageView(this, "OptionsActivity");
    }
	
	// Maps a color value to its stored index and a stored index back to its color value
	private int convertColor(int colorInt) {
		// One switch serves both directions, which works only because each color constant differs
		// from each index constant; Java rejects duplicate case labels at compile time. Trace:
		// Color.BLUE returns ICON_COLOR_BLUE, and passing that index back returns Color.BLUE.
		switch(colorInt) {
		case Color.RED:
			return MoreIconsConstants.ICON_COLOR_RED;
		case Color.BLUE:
			return MoreIconsConstants.ICON_COLOR_BLUE;
		case Color.YELLOW:
			return MoreIconsConstants.ICON_COLOR_YELLOW;
		case -14513374:
			return MoreIconsConstants.ICON_COLOR_GREEN;
		case -29696:
			return MoreIconsConstants.ICON_COLOR_ORANGE;
		case MoreIconsConstants.ICON_COLOR_RED:
			return Color.RED;
		case MoreIconsConstants.ICON_COLOR_YELLOW:
			return Color.YELLOW;
		case MoreIconsConstants.ICON_COLOR_BLUE:
			return Color.BLUE;
		case MoreIconsConstants.ICON_COLOR_GREEN:
			return -14513374;
		case MoreIconsConstants.ICON_COLOR_ORANGE:
			return -29696;
		// A value matching no case returns ICON_COLOR_YELLOW, the index, whichever direction the
		// caller meant.
		default:
			return MoreIconsConstants.ICON_COLOR_YELLOW;
		}
    }
	
    /**
     * Registers this activity as the click listener and sets the initial check state from
     * MoreIconsConstants.isCheckBoxMode for the given key and widget id; the value is written back
     * only later, by the click handlers.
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
     * Only attaches the click listener; the checked state is chosen afterwards in onCreate from
     * labelMode.
     */
    private RadioButton setupRadioButton(int appWidgetId, String mode, int layoutId) {
    	RadioButton rb = (RadioButton) this.findViewById(layoutId);
        rb.setOnClickListener(this);
    	return rb;
    }
    
    public void onClick(View v) {
    	// An exception from any handler is logged and swallowed, so a failed preference write or
    	// dialog leaves the activity open instead of crashing it.
    	try {
    		// Views are matched by reference against the fields set in onCreate; a clicked view
    		// not listed here is ignored.
    		if(v == checkboxDebugMode) {
    			onClickedDebugModeCheckbox();
    		} else if (v == chbxOldToggles) {
    			onClickedOldToggleIconsCheckbox();
    		} else if(v == chbxVibrateMode) {
    			onClickedVibrateModeCheckbox();
    		} else if(v == chbxHideConfig) {
    			onClickedCheckbox(chbxHideConfig, MoreIconsConstants.HIDE_CONFIG_ICON);
    		} else if(v == chbxAnalytics){
    			onClickedAnalytics();
    		} else if(v == colorPickerBtn){
    			// The picker opens on the current color, converted from the stored index, and
    			// reports the user's choice through colorChanged.
    			ColorPickerDialog cpd = new ColorPickerDialog(this, this, convertColor(iconColor), true, "Choose A Color");
    			cpd.show();
    		} else if(v == btnDone) {
    			// Done only closes the screen; each setting was already committed when its control
    			// was clicked.
    			this.finish();
    		} else if(v == labelOnRB) {
    			onClickedLabelRadioButton(MoreIconsConstants.LABEL_MODE_ON);
    		} else if(v == labelOffRB) {
    			onClickedLabelRadioButton(MoreIconsConstants.LABEL_MODE_OFF);
    		} else if (v == btnHelp) {
    			Intent intent = new Intent(this, HelpListActivity.class);
    			super.startActivity(intent);
    		} else if (v == checkboxHeroFix) {
    			onClickedHeroFixCheckbox();
    		}
    	} catch (Exception e) {
			log.e("Options Error", e);;
		}

    }

	/**
	 * Updates the static AndLogger.userLoggingEnabled flag at once, so logging changes in this
	 * process without a restart, then persists the choice.
	 */
	private void onClickedDebugModeCheckbox() { 
		log.i("# in onClickedDebugModeCheckbox");
		boolean checked=false;
		if (checkboxDebugMode.isChecked()) {
			checked=true;
			AndLogger.userLoggingEnabled=true;
		} else {
			AndLogger.userLoggingEnabled=false;
		}
		// With doSprintHeroFix on, the key is filled with the widget's stored layout value instead
		// of its id, so any widget with the same layout writes the same key; for example a layout
		// of LAYOUT_TWOBYONE replaces appWidgetId in String.format(DEBUG_MODE, ...).
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    // The layout is reread from preferences rather than taken from the field, so it
        	    // reflects a setLayout made after onCreate.
        	    int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putBoolean(String.format(MoreIconsConstants.DEBUG_MODE, tmpAppWidgetId), checked);
            log.i("debug mode is " + checked);
            // commit() writes synchronously, so the value is saved before the handler returns.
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
            		getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            // Stored under the bare constant without a widget id, so one opt-out value applies to
            // every widget.
            editor.putBoolean(MoreIconsConstants.ANALYTICS_OPTOUT, checked);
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
            	getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            // OLD_TOGGLE_ICONS is a format string that takes the id or layout value, giving a
            // per-widget or per-layout key.
            editor.putBoolean(String.format(MoreIconsConstants.OLD_TOGGLE_ICONS, tmpAppWidgetId), checked);
            log.i("old toggle icons mode is " + checked);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the old toggle icons mode ", e);
        }
	}
	
	/**
	 * Called with LABEL_MODE_ON or LABEL_MODE_OFF from the two radio buttons and stores that int
	 * under the label-mode key; the labelMode field is not updated and keeps the value loaded in
	 * onCreate.
	 */
	private void onClickedLabelRadioButton(int mode) { 
		log.i("# in onClickedLabelRadioButton");
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putInt(String.format(MoreIconsConstants.LABEL_MODE, tmpAppWidgetId), mode);
            log.i("label mode is " + mode);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the label mode ", e);
        }
	}
	
	/**
	 * Writes the vibrate flag for this widget, or for its layout under doSprintHeroFix, and logs
	 * the id actually used so the redirection shows in the log.
	 */
	private void onClickedVibrateModeCheckbox() { 
		log.i("# in onClickedVibrateModeCheckbox");
		boolean checked = false;
		
		if (chbxVibrateMode.isChecked()) {
			checked=true;
		}
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	    getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putBoolean(String.format(MoreIconsConstants.VIBRATE_MODE, tmpAppWidgetId), checked);
            log.i("vibrate mode is " + checked + " for appWidgetId " + tmpAppWidgetId);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the vibrate mode ", e);
        }
	}
	
	/**
	 * Shared handler, used for the hide-config box; checkboxName must be a format string taking
	 * the widget id or layout value, since it goes straight into String.format.
	 */
	private void onClickedCheckbox(CheckBox checkbox, String checkboxName) { 
		log.i("# in onClickedCheckbox - " + checkboxName);
		boolean checked = false;
		
		if (checkbox.isChecked()) {
			checked=true;
		}
		
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            	    getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putBoolean(String.format(checkboxName, tmpAppWidgetId), checked);
            log.i("vibrate mode is " + checked + " for appWidgetId " + tmpAppWidgetId);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the " + checkboxName + " mode ", e);
        }
	}

    /**
     * Runs after the click has already toggled the box, so isChecked gives the new state:
     * unchecked means turning the fix off, checked means turning it on. Each dialog is
     * non-cancelable, so only Ok applies the change and only Cancel restores the box.
     */
    private void onClickedHeroFixCheckbox() {
    	log.i("# in onClickedHeroFixCheckbox");
    	if (!checkboxHeroFix.isChecked()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// Turning the fix off needs confirmation because Ok deletes stored widget data.
    		builder.setMessage(R.string.hero_fix_string)
    		.setTitle("For Sprint Hero!")
    		       .setCancelable(false)
    		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   
    		        	   log.i("Deleting hero widgets");
    		       		// Deletes the data stored under id 0 and under each layout constant, the
    		       		// ids that the layout-redirected settings and the fix's copy of the layout
    		       		// were saved under while the fix was on.
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, 0);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_ONEBYONE);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_TWOBYONE);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_THREEBYONE);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_FOURBYONE);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_ONEBYTWO);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_ONEBYTHREE);
    		       		MoreIconsWidget.deleteWidget(OptionsActivity.this, MoreIconsConstants.LAYOUT_ONEBYFOUR);
    		    		
    		        	   SharedPreferences config =
    					            getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE);
    		        		SharedPreferences.Editor configEditor = config.edit();
    						// Removes the global fix flag that the enabling branch stored as true.
    						configEditor.remove(MoreIconsConstants.SPRINT_HERO_FIX);
    						configEditor.commit();
    		        	   
    						// Runs after the deletions so the config icon is saved again for this
    						// widget's layout.
    						setConfigIcon();
    		        	   
    		        	   dialog.dismiss();
    		           }
    		       })
    		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                // Cancel puts the box back to checked, matching the flag that was left
    		                // unchanged.
    		                checkboxHeroFix.setChecked(true);
    		                dialog.cancel();
    		           }
    		       });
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
    		        	   // Enabling first deletes this widget's id-keyed data, since from now on
    		        	   // its settings are written under its layout value.
    		        	   MoreIconsWidget.deleteWidget(OptionsActivity.this, appWidgetId);
    		        	   SharedPreferences.Editor editor =
    		    	            	    getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
    		    				editor.putBoolean(MoreIconsConstants.SPRINT_HERO_FIX, true);
    		    				editor.commit();
    		    				
    		    				// The layout is written back under the widget's own id, where
    		    				// getPreferences reads it to find the layout-keyed settings, and
    		    				// under id 0, where switching the fix off finds them to delete.
    		    				MoreIconsConstants.setLayout(OptionsActivity.this, appWidgetId, layout);
    		    				MoreIconsConstants.setLayout(OptionsActivity.this, 0, layout);
    		    				
    		        	   // Runs after both setLayout calls, because setConfigIcon reads the
    		        	   // layout back through getPreferences.
    		        	   setConfigIcon();
    		        	   
    		        	   dialog.dismiss();
    		           }
    		       })
    		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   // Cancel unchecks the box again so it matches the unchanged flag.
    		        	   checkboxHeroFix.setChecked(false);
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }

	/**
	 * Saves the config package into a slot chosen by the layout read fresh from preferences:
	 * LAYOUT_ONEBYONE uses CONFIG_R2C2, LAYOUT_TWOBYONE or LAYOUT_ONEBYTWO use CONFIG_R2C4, the
	 * THREE layouts CONFIG_R2C6 and the FOUR layouts CONFIG_R2C8. A layout matching none of these
	 * saves nothing. Both fix toggles call it after deleting widget data.
	 */
	public void setConfigIcon() {
		Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
		int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
		if (layout == MoreIconsConstants.LAYOUT_ONEBYONE) {
			 log.i("Setting config icon for layout_onebyone");
			 AppInfo appInfo = new AppInfo(MoreIconsConstants.PACKAGE_CONFIG);
			 MoreIconsConstants.savePackage(this, appWidgetId, MoreIconsConstants.CONFIG_R2C2, appInfo);
		 } else if ((layout == MoreIconsConstants.LAYOUT_TWOBYONE) || (layout == MoreIconsConstants.LAYOUT_ONEBYTWO)) {
			 log.i("Setting config icon for layout_twobyone");
			 AppInfo appInfo = new AppInfo(MoreIconsConstants.PACKAGE_CONFIG);
			 MoreIconsConstants.savePackage(this, appWidgetId, MoreIconsConstants.CONFIG_R2C4, appInfo);
		 } else if ((layout == MoreIconsConstants.LAYOUT_THREEBYONE) || (layout == MoreIconsConstants.LAYOUT_ONEBYTHREE)) {
			 log.i("Setting config icon for layout_threebyone");
			 AppInfo appInfo = new AppInfo(MoreIconsConstants.PACKAGE_CONFIG);
			 MoreIconsConstants.savePackage(this, appWidgetId, MoreIconsConstants.CONFIG_R2C6, appInfo);
		 } else if ((layout == MoreIconsConstants.LAYOUT_FOURBYONE) || (layout == MoreIconsConstants.LAYOUT_ONEBYFOUR)) {
			 log.i("Setting config icon for layout_fourbyone");
			 AppInfo appInfo = new AppInfo(MoreIconsConstants.PACKAGE_CONFIG);
			 MoreIconsConstants.savePackage(this, appWidgetId, MoreIconsConstants.CONFIG_R2C8, appInfo);
		 }
	}
	

	/**
	 * The picker passes a color value, but the index is what gets stored. For example, Color.BLUE
	 * is saved as 2. A color not listed in convertColor is saved as 1.
	 */
	public void colorChanged(int color) {
		log.i("# in colorChanged");
		// The swatch is drawn from the raw picker color, while the field and the preferences get
		// the converted index, keeping iconColor in the same index form that onCreate loads.
		iconColor = convertColor(color);
		PaintDrawable box = new PaintDrawable(color);
    	box.setCornerRadius(8); 
    	box.setBounds(0, 0, 48, 32); 
    	colorPickerBtn.setCompoundDrawables(null, null, box, null);
		
		// Same layout redirection as the other handlers, so under doSprintHeroFix the color index
		// is stored per layout rather than per widget.
		int tmpAppWidgetId = appWidgetId;
        try {
            SharedPreferences.Editor editor =
            		getSharedPreferences(MoreIconsConstants.CONFIG_NAME, MODE_PRIVATE).edit();
            if (MoreIconsConstants.doSprintHeroFix(this)) {
            	Map<String,Object> prefs = MoreIconsConstants.getPreferences(this, appWidgetId);
        	    int layout = (Integer)prefs.get(MoreIconsConstants.CONFIG_LAYOUT);
        	    log.i("SprintHeroFix - using layout " + layout + " for appWidgetId " + appWidgetId);
        	    tmpAppWidgetId = layout;
            }
            editor.putInt(String.format(MoreIconsConstants.ICON_COLOR, tmpAppWidgetId), iconColor);
            log.i("icon color is " + color + " for appWidgetId " + tmpAppWidgetId);
            editor.commit();
        } catch (Exception e) {
            log.e("Error: Problem setting the icon color mode ", e);
        }
	}
}
