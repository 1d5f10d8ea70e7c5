/*
 * Builds one bookmark row by inflating bookmark_list_layout, finding its three child views and
 * filling them from a BookmarkItemText. The setters let a caller refill the same row later.
 */
package com.fenvivel.moreiconswidget.bookmarklist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.R;

/**
 * One bookmark row of bookmark_list_layout: favicon, title and url.
 */
public class BookmarkItemTextView extends LinearLayout 
{ 
	private ImageView icon; 
	private TextView title; 
	private TextView url;
	 
	public BookmarkItemTextView(Context context, BookmarkItemText it) 
	{ 
		super(context); 
		// The layout is inflated without attaching and is added only at the end, so the row is
		// this LinearLayout wrapping the layout, not the layout itself. The lookups run on view,
		// before it is added.
		View view = LayoutInflater.from(context).inflate(R.layout.bookmark_list_layout, this, false); 
		icon = (ImageView) view.findViewById(R.id.icon); 
		title = (TextView) view.findViewById(R.id.title); 
		url = (TextView) view.findViewById(R.id.url); 
		setIcon(it.icon);
		setTitle(it.title);
		setUrl(it.url);
		addView(view); 
	} 

	public void setIcon(Drawable icon) { this.icon.setImageDrawable(icon); } 
	 
	public void setTitle(String title) { this.title.setText(title); }
	 
	public void setUrl(String url) { this.url.setText(url); }
}
