/*
 * Supplies ConfigItemText entries to a list view. It builds a ConfigItemTextView for each row, or
 * reuses a recycled one. Besides lookup by position, it can find an entry by its button config
 * string.
 */
package com.fenvivel.moreiconswidget.applicationlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

//for config activity
public class ConfigItemTextListAdapter extends BaseAdapter {
	private Context mContext;
    public ConfigItemTextListAdapter(Context context) {
    	mContext = context;
    }
	private List<ConfigItemText> mItems = new ArrayList<ConfigItemText>();
	public void addItem(ConfigItemText it){
		mItems.add(it);
	}
	
	/**
	 * Stores the caller's list object itself, so later changes to that list show up in the
	 * adapter.
	 */
	public void setListItems(List<ConfigItemText> lit) {
		mItems = lit;
	}
	
	public int getCount() {
		return mItems.size();
	}

	public ConfigItemText getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Returns the first item whose config string equals the argument exactly, or null if none
	 * does; an item with a null config throws.
	 */
	public ConfigItemText getItem(String config) {
		for(ConfigItemText cit : mItems) {
			if (cit.getConfig().compareTo(config) == 0) return cit;
		}
		return null;
	}
	
	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * A position outside the list counts as not selectable instead of throwing.
	 */
	public boolean isSelectable(int position) {
		try{
			return mItems.get(position).isSelectable();
		}catch(IndexOutOfBoundsException aioobe){
			return false;
		}
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row only gets new text and icon, while the item's view references stay with
	 * whichever item first built that row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
			ConfigItemTextView itv;
			if(convertView == null){
				itv = new ConfigItemTextView(mContext,mItems.get(position));
			}else{
				itv = (ConfigItemTextView)convertView;
				itv.setText(mItems.get(position).getText());
				itv.setIcon(mItems.get(position).getIcon());
			}			
		return itv;
	}
}
