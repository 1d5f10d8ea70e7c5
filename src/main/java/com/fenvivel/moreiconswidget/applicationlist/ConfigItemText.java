/*
 * Holds one entry of the configuration list: an app's label, icon, package and activity, plus the
 * widget id and the button config string it belongs to. The item also keeps references to the
 * ImageView and TextView that show it. ConfigItemTextView's constructor hands these views back
 * through setIconImageView and setNameTextView. After that, setText and setIcon update both the
 * stored value and the visible row at once. Entries sort by their label text.
 */
package com.fenvivel.moreiconswidget.applicationlist;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.ConfigItemListActivity;

//for config activity
public class ConfigItemText implements Comparable<ConfigItemText> {
    private Drawable mIcon = null;

    private String mText = "";
    private String mPackage = "";
    private String mActivity = "";
    private boolean mSelectable = true;
    private String mConfig = ""; // the index of button to be configured
    /**
     * The constructor always overwrites this with the widget id it is passed, and there is no
     * setter, so the id is fixed for the item's life.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Stays null until a ConfigItemTextView is built from this item, which is the only place in
     * these files that sets it.
     */
    private ImageView iconImageView;
    private TextView nameTextView;
    private ConfigItemListActivity configItemListActivity ;
    
    public ConfigItemText (ConfigItemListActivity configItemListActivity, int widgetId, String buttonNo, String name, String mPackage, String mActivity, Drawable Icon) {
    	this.configItemListActivity = configItemListActivity;
    	this.appWidgetId = widgetId;
    	this.mConfig = buttonNo;
    	this.mIcon = Icon;
        this.mText = name;
        this.mPackage = mPackage;
        this.mActivity = mActivity;
    }
    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }
    public String getText(){
    	return mText;
    }
    
    /**
     * Also writes to the bound TextView, so this needs a ConfigItemTextView to have been built for
     * the item first; otherwise getNameTextView() returns null and this throws
     * NullPointerException.
     */
    public void setText(String text) {
        this.mText = text;
        getNameTextView().setText(text);
    }
    
    /**
     * Like setText, this needs the icon view to be bound first, or it throws NullPointerException.
     */
    public void setIcon(Drawable Icon) {
        this.mIcon = Icon;
        getIconImageView().setImageDrawable(Icon);
        
    }
    
    public Drawable getIcon() {
        return this.mIcon;
    }
	public ImageView getIconImageView() {
		return iconImageView;
	}
	public void setIconImageView(ImageView iconImageView) {
		this.iconImageView = iconImageView;
	}
	public TextView getNameTextView() {
		return nameTextView;
	}
	public void setNameTextView(TextView nameTextView) {
		this.nameTextView = nameTextView;
	}
	public void setPackage(String mPackage) {
		this.mPackage = mPackage;
	}
	public String getPackage() {
		return mPackage;
	}
	/**
	 * Uses String.compareTo, which is case-sensitive, so "Zoom" sorts before "alarm". A null own
	 * label throws IllegalArgumentException, while a null label on the other item makes
	 * String.compareTo throw.
	 */
	public int compareTo(ConfigItemText another) {
        if(mText != null) {
            return mText.compareTo(another.getText()); 
        } else {
            throw new IllegalArgumentException();
        }
	}
    public String getConfig () {
    	return mConfig;
    }
	public void setConfig(String mConfig) {
		this.mConfig = mConfig;
	}
	public int getAppWidgetId() {
		return appWidgetId;
	}
	public ConfigItemListActivity getConfigItemListActivity() {
		return configItemListActivity;
	}
	public String getActivity() {
		return mActivity;
	}
	public void setActivity(String mActivity) {
		this.mActivity = mActivity;
	}
}
