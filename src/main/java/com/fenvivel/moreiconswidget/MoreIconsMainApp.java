/*
 * Entry screen with three buttons: Done uploads Localytics data and finishes, Advanced opens
 * MainAppAdvanced, and Help opens HelpListActivity.
 */
package com.fenvivel.moreiconswidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.fenvivel.moreiconswidget.config.HelpListActivity;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.utils.Localytics;

public class MoreIconsMainApp extends Activity implements View.OnClickListener {

	private Button btnOk, btnHelp;
	private Button btnAdvanced;
	public static final AndLogger log = new AndLogger("MIW - MoreIconsMainApp").setLoggingEnabled(false);
	Window window;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.i("# in onCreate");
		
	    // Must precede setContentView, because window features cannot be requested after content
	    // is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mainapp_layout);
		
		btnOk = (Button) findViewById(R.id.done_button);
		btnOk.setOnClickListener(this);
		
		btnAdvanced = (Button) findViewById(R.id.advanced_button);
		btnAdvanced.setOnClickListener(this);
		
		btnHelp = (Button) findViewById(R.id.help_button);
		btnHelp.setOnClickListener(this);
		
		Localytics.tagPageView(this, "MoreIconsMainApp");
	}

	@Override
	public void onClick(View v) {
		log.i("# in onClick");
		// Exceptions from starting an activity or uploading are logged here rather than closing
		// the screen.
		try {
			if (v == btnOk) {
				// Upload is called only on Done, just before the activity finishes.
				Localytics.upload(this);
				finish();
			} else if (v == btnAdvanced) {
				Intent intent = new Intent(this, MainAppAdvanced.class);
				super.startActivity(intent);
			} else if (v == btnHelp) {
				Intent intent = new Intent(this, HelpListActivity.class);
				super.startActivity(intent);
			}
		}
		catch (Exception e) {
			log.e("Settings Error", e);
		}
	}
	
}
