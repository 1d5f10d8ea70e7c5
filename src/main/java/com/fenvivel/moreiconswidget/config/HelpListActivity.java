/*
 * Lists six help topics and opens the one tapped. onCreate feeds the label fields into an
 * ArrayAdapter and registers this activity as the list's click listener. onItemClick reads the
 * tapped label back from the adapter and matches it against the same fields. The three guide
 * topics start ExpandableHelp with an XML resource id and a title in its extras, while About,
 * Release Notes and Privacy open a scrollable dialog through showDialog. Each topic also records a
 * Localytics page view under its own name.
 */
package com.fenvivel.moreiconswidget.config;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.utils.Localytics;

public class HelpListActivity extends ListActivity implements AdapterView.OnItemClickListener {
	
	public static final AndLogger log = new AndLogger("MIW - HelpListActivity").setLoggingEnabled(false);
     
    private ArrayAdapter mAdapter;
    /**
     * These labels are both the displayed row text and the keys onItemClick compares against, so
     * editing one string updates both sides together; two equal labels would make the later branch
     * unreachable.
     */
    public String HELP = "Program Setup";
    public String FAQ = "Frequently Asked Questions";
    public String TROUBLE = "Troubleshooting Guide";
    public String ABOUT = "About";
    public String NOTES = "Release Notes";
    public String PRIVACY = "Privacy";
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.i("# in onCreate");
       
        // The contents we place in our array adapter then flow automatically to the ListView.
        String[] listItems = new String[] {
                HELP,
                FAQ,
                TROUBLE,
                ABOUT,
                NOTES,
                PRIVACY
        };

        // Create an array adapter for our list
        mAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, listItems);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        
        // Records a page view for the topic list itself, separate from the per-topic views tagged
        // on each click.
        Localytics.tagPageView(this,"HelpListActivity");
    }
     
    @Override
    public void onItemClick(AdapterView list, View view, int position, long id) {
    	log.i("# in onItemClick");
 
        // Retrieve the item at position
        String item = (String) mAdapter.getItem(position);
		// An empty label falls into the empty branch below and does nothing, as does any label
		// that matches none of the six fields.
		if (item == null) { return; }
        if (item.compareTo("") == 0) {    } 
 
        // Display text
        else { 
	        // The label, not the position, selects the action. For example, position 1 yields FAQ,
	        // which fails the HELP test, passes the FAQ test and launches ExpandableHelp with
	        // R.xml.faq.
	        if (item.compareTo(HELP) == 0) {
	        	log.i("clicked HELP");
	        	
	        	// get extra bundle
	        	Intent intent = new Intent(HelpListActivity.this, ExpandableHelp.class);
	        	Bundle b = new Bundle();
	        	// The keys "XMLID" and "TITLE" must match the ones ExpandableHelp reads from its
	        	// extras, or it gets the -1 id or the default title.
	        	b.putInt("XMLID", R.xml.setup);
	        	b.putString("TITLE", "Program Setup Help");
	        	intent.putExtras(b);
	        	Localytics.tagPageView(this,"HelpListActivity - Help");
	        	startActivity( intent );
	        }
	         
	        else if (item.compareTo(FAQ) == 0) {
	        	log.i("clicked FAQ");
	        	
	        	// get extra bundle
	        	Intent intent = new Intent(HelpListActivity.this, ExpandableHelp.class);
	        	Bundle b = new Bundle();
	        	b.putInt("XMLID", R.xml.faq);
	        	b.putString("TITLE", "Frequently Asked Questions");
	        	intent.putExtras(b);
	        	Localytics.tagPageView(this,"HelpListActivity - Faq");
	        	startActivity( intent );
	        } 
	         
	        else if (item.compareTo(TROUBLE) == 0) {
	        	log.i("clicked TROUBLE");
	        	
	        	// get extra bundle
	        	Intent intent = new Intent(HelpListActivity.this, ExpandableHelp.class);
	        	Bundle b = new Bundle();
	        	b.putInt("XMLID", R.xml.troubleshoot);
	        	b.putString("TITLE", "Troubleshooting Guide");
	        	intent.putExtras(b);
	        	Localytics.tagPageView(this,"HelpListActivity - Troubleshoot");
	        	startActivity( intent );
	        } 
	        else if (item.compareTo(ABOUT) == 0) {
	        	log.i("clicked ABOUT");
	        	Localytics.tagPageView(this,"HelpListActivity - About");
	        	// Calls the private three-argument showDialog below, not Activity's
	        	// showDialog(int).
	        	showDialog("About", "Ok", R.string.about_string);
	        } 
	        else if (item.compareTo(NOTES) == 0) {
	        	log.i("clicked RELEASE NOTES");
	        	Localytics.tagPageView(this,"HelpListActivity - ReleaseNotes");
	        	showDialog("Release Notes", "Ok", R.string.release_string);
	        }
	        else if (item.compareTo(PRIVACY) == 0) {
	        	log.i("clicked PRIVACY");
	        	Localytics.tagPageView(this,"HelpListActivity - Privacy");
	        	showDialog("Privacy", "Ok", R.string.privacy);
	        }
        }
    }
    
    /**
     * Builds and shows a dialog with the given title, a single button labelled by button, and the
     * text of string resource textId. The text sits in a TextView wrapped in a ScrollView, so long
     * release notes can scroll inside the dialog.
     */
    private void showDialog(String title, String button, int textId ) {
    	log.i("# in showDialog");
    	
    	AlertDialog.Builder b = new AlertDialog.Builder( this );
	    b.setTitle(title);
    	Resources r = getResources();

    	TextView tv = new TextView(this);
    	tv.setPadding(5, 5, 5, 5);
    	tv.setVerticalScrollBarEnabled(true);
    	tv.setTextSize(14);
    	
    	SpannableString link = new SpannableString( r.getString(textId) );
    	// Linkify only marks web URLs as link spans; the LinkMovementMethod set below is what lets
    	// those spans react to taps.
    	Linkify.addLinks(link, Linkify.WEB_URLS);
    	tv.setText(link);
    	tv.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	ScrollView sv = new ScrollView(this);
    	sv.addView(tv);

    	b.setView(sv);
    	// Passing a null listener means the button only dismisses the dialog.
    	b.setNegativeButton(button, null);
    	
        b.create();
		b.show();
    }
}
