/*
 * Shows a titled, two-level collapsible list built from an XML resource whose id arrives as the
 * "XMLID" intent extra. onCreate reads the extras and sets the window title, using a default when
 * "TITLE" is absent. It then has XMLUtils turn the resource into a map from question titles to
 * paragraph lists, and turns each entry into one group row with one child row per paragraph. Both
 * levels are bound through the same layout and text view id under the single key TEXT.
 */
package com.fenvivel.moreiconswidget.config;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.SimpleExpandableListAdapter;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpandableHelp extends ExpandableListActivity {
	
	public static final AndLogger log = new AndLogger("MIW - ExpandableListActivity").setLoggingEnabled(false);
	
	private ExpandableListAdapter mAdapter;
	/**
	 * The one map key used for both group and child rows; the adapter's from-arrays must name this
	 * same key or the text views get no value.
	 */
	private String TEXT = "TEXT";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.i("# in onCreate");
        
        // parse extras
        int xmlId = -1;
        String title = null;
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
        	xmlId = b.getInt("XMLID", -1);
        	if (xmlId == -1) { finish(); }
        	
        	title = b.getString("TITLE");
        	if (title == null) { title = "More Icons Widget Help";}
        	
        	log.i("xmlId: "+xmlId+" - title: "+title);
        } else { finish(); }
        
        // update title for activity
        setTitle(title);
        
        // get xml file
        log.i("reading xml questions");
        XMLUtils xmlUtils = new XMLUtils();
        // Questions appear in whatever order this map's key set iterates, so their display order
        // depends on the map type XMLUtils returns.
        Map<String, List<String>> qMap = xmlUtils.readQuestionsXML(this, xmlId);

        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
        
        log.i("creating exandable lists");
        
        // loop though question map and use the key/value pairs to create the lists
        Iterator<String> it = qMap.keySet().iterator();
        while(it.hasNext()) {
        	String questionTitle = it.next();
        	List<String> paragraphs = qMap.get(questionTitle);
        	
        	Map<String,String> curGroupMap = new HashMap<String,String>();
        	// groupData and childData are parallel lists: the group at index n owns the child list
        	// added to childData at the same index, so both adds must happen once per question.
        	// For example, two questions with 3 and 1 paragraphs give groupData size 2 and
        	// childData [[3 maps], [1 map]].
        	groupData.add(curGroupMap);
        	curGroupMap.put(TEXT, questionTitle);

        	List<Map<String,String>> children = new ArrayList<Map<String,String>>();
        	Iterator<String> innerIt = paragraphs.iterator(); { 
        		while(innerIt.hasNext()) {
        			String inner = innerIt.next();
		        	Map<String,String> curChildMap = new HashMap<String,String>();
		        	children.add(curChildMap); 
		        	curChildMap.put( TEXT, inner );
        		}
        	}
        	
        	childData.add(children); 
        }
        
        // Group titles and child paragraphs share R.layout.expandable and R.id.childtext, so both
        // levels are drawn with the same row view.
        mAdapter = new SimpleExpandableListAdapter(
                this, 
                groupData,
                R.layout.expandable, 
                new String[] { TEXT }, 
                new int[] { R.id.childtext },
                childData,
                R.layout.expandable, 
                new String[] { TEXT }, 
                new int[] { R.id.childtext }
                );

        setListAdapter(mAdapter);
    }
}
