/*
 * Shows a preview of icon assignments as a grid of two rows and eight columns. The constructor
 * inflates the preview layout and binds the OK button and all sixteen image cells. It then walks
 * the supplied map and places each usable icon in the cell whose config name matches the entry's
 * key. Entries that are null, marked as cleared, or still without an icon after a load attempt are
 * skipped. Cells with no matching entry keep what the layout gives them, and pressing OK dismisses
 * the dialog.
 */
package com.fenvivel.moreiconswidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.Map;
import java.util.Set;

public class PreviewDialog extends Dialog implements View.OnClickListener {

	public static final AndLogger log = new AndLogger("MIW - PreviewDialog").setLoggingEnabled(false);

	
	private Button okButton;
	/**
	 * Index i holds the image cell for column i+1, so row1[0] is r1i1 and row2[7] is r2i8.
	 */
	private ImageView[] row1;
	private ImageView[] row2;
	
	public PreviewDialog(Context context, Map<String, AppInfo> mappings) {
		super(context);
		log.i("# in PreviewDialog");
		// The content view must be set before the findViewById calls below, because those lookups
		// search this layout.
		setContentView(R.layout.layout_preview);
		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);
    	row1 = new ImageView[8];
    	row2 = new ImageView[8];
    	row1[0] = (ImageView) findViewById(R.id.r1i1);
    	row1[1] = (ImageView) findViewById(R.id.r1i2);
    	row1[2] = (ImageView) findViewById(R.id.r1i3);
    	row1[3] = (ImageView) findViewById(R.id.r1i4);
    	row1[4] = (ImageView) findViewById(R.id.r1i5);
    	row1[5] = (ImageView) findViewById(R.id.r1i6);
    	row1[6] = (ImageView) findViewById(R.id.r1i7);
    	row1[7] = (ImageView) findViewById(R.id.r1i8);
    	row2[0] = (ImageView) findViewById(R.id.r2i1);
    	row2[1] = (ImageView) findViewById(R.id.r2i2);
    	row2[2] = (ImageView) findViewById(R.id.r2i3);
    	row2[3] = (ImageView) findViewById(R.id.r2i4);
    	row2[4] = (ImageView) findViewById(R.id.r2i5);
    	row2[5] = (ImageView) findViewById(R.id.r2i6);
    	row2[6] = (ImageView) findViewById(R.id.r2i7);
    	row2[7] = (ImageView) findViewById(R.id.r2i8);

    	// A null map leaves every cell as the layout defines it. Map order does not matter,
    	// because each key targets its own cell.
    	if (mappings != null)
    	{
    		Set<String> configNames = mappings.keySet();
    		for (String configName : configNames)
        	{
    			log.i("configName is " + configName);
    			AppInfo appInfo = mappings.get(configName);
    			if (appInfo == null)
        		{
        			log.i("appInfo is null");
        			continue;
        		}
    			// A package name equal to the cleared marker means the slot was emptied, so
    			// nothing is shown for it. A null package name passes this check.
    			if (appInfo.packageName != null && 
   					appInfo.packageName.compareTo(MoreIconsConstants.PACKAGE_CLEARED) == 0)
    			{
    				log.i("Package name is " + appInfo.packageName + " not showing");
    				continue;
    			}
        		// Icons are loaded on demand. If the load still leaves the icon null, the check
        		// below skips the entry.
        		if (appInfo.icon == null)
        		{
        			log.i("appInfo icon is null, going to load icon");
        			MoreIconsConstants.loadIcon(context, appInfo);
        		}
        		
        		if (configName == null || configName.trim().length() == 0 || appInfo == null || appInfo.icon == null)
        		{
        			continue;
        		}
    			
	        	// The cell is chosen by exact string match. For example, a key equal to
	        	// CONFIG_R2C3 reaches the row2[2] branch, the third cell of the second row. A key
	        	// that matches no constant changes nothing.
	        	if (configName.compareTo(MoreIconsConstants.CONFIG_R1C1) == 0)
	        	{
	        		setIcon(row1[0], appInfo.icon);
	        	}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C2) == 0)
        		{
        			setIcon(row1[1], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C3) == 0)
        		{
        			setIcon(row1[2], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C4) == 0)
        		{
        			setIcon(row1[3], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C5) == 0)
        		{
        			setIcon(row1[4], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C6) == 0)
        		{
        			setIcon(row1[5], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C7) == 0)
        		{
        			setIcon(row1[6], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R1C8) == 0)
        		{
        			setIcon(row1[7], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C1) == 0)
	        	{
	        		setIcon(row2 [0], appInfo.icon);
	        	}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C2) == 0)
        		{
        			setIcon(row2 [1], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C3) == 0)
        		{
        			setIcon(row2 [2], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C4) == 0)
        		{
        			setIcon(row2[3], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C5) == 0)
        		{
        			setIcon(row2 [4], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C6) == 0)
        		{
        			setIcon(row2 [5], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C7) == 0)
        		{
        			setIcon(row2 [6], appInfo.icon);
        		}
        		else if (configName.compareTo(MoreIconsConstants.CONFIG_R2C8) == 0)
        		{
        			setIcon(row2 [7], appInfo.icon);
        		}       		
        	}
    		
    	}
    	
	}


/**
 * Swaps the drawable shown in one cell, replacing whatever image the layout set.
 */
private void setIcon(ImageView icon, Drawable replaceIcon)
{
	icon.setImageDrawable(replaceIcon);
}


	/**
	 * Only the OK button reacts; clicks from any other view are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == okButton) 
		{
			dismiss();
		}
	}
	
}
