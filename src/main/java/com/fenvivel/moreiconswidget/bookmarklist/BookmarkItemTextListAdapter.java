/*
 * Feeds a list of BookmarkItemText to a list view, one BookmarkItemTextView per row. Items are
 * appended with addItem, or the whole list is replaced with setListItems. getView either builds a
 * new row view from the item or rewrites a recycled view's icon, title and url.
 */
package com.fenvivel.moreiconswidget.bookmarklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkItemTextListAdapter extends BaseAdapter {

    private Context mContext;
    private List<BookmarkItemText> mItems = new ArrayList<BookmarkItemText>();

    public BookmarkItemTextListAdapter(Context context) {
        mContext = context;
    }

    public void addItem(BookmarkItemText it) {
        mItems.add(it);
    }

    public void setListItems(List<BookmarkItemText> lit) {
    	// Keeps the given list object itself, so later changes the caller makes to it show up
    	// here.
    	mItems = lit;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	BookmarkItemTextView btv;
    	
    	if (convertView == null) {
    		btv = new BookmarkItemTextView(mContext, mItems.get(position));
        } else { // Use convertView if it is available
        	// Recycled views come from this adapter's own rows, so the cast holds. All three
        	// fields are reset so nothing from the previous row remains.
        	btv = (BookmarkItemTextView) convertView;
            btv.setIcon(mItems.get(position).icon);
            btv.setTitle(mItems.get(position).title);
            btv.setUrl(mItems.get(position).url);
        }
        return btv;
    }
}
