/*
 * Backs the slot and backup option menus. Callers append rows with addMenuItem in the order they
 * should appear, and the list widget reads them back through getCount, getItem and getView.
 * getItem hands out the ListItem itself, which is how the tests match a row's text to a label
 * before clicking it. The public position field is carried next to the rows so a click handler can
 * tell which list row the menu was opened for.
 */
package com.fenvivel.moreiconswidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a menu dialog, each an add_list_item with an icon and a label. A row's position is its
 * index in the order of addMenuItem calls; actionTag tells the caller which action it stands for.
 */
public class AddAdapter extends BaseAdapter {

	/**
	 * The list row the menu was opened for, kept here by the callers.
	 */
	public int position;

	private final LayoutInflater mInflater;
	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();

	/**
	 * An immutable row. If image is null, the row shows only its text, because the compound
	 * drawable is then cleared.
	 */
	public static class ListItem {
		public final CharSequence text;
		public final Drawable image;
		public final int actionTag;

		public ListItem(CharSequence text, Drawable image, int actionTag) {
			this.text = text;
			this.image = image;
			this.actionTag = actionTag;
		}
	}

	public AddAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void addMenuItem(String text, int drawableId, int actionTag) {
		// Loads the drawable through the inflater's context, so the adapter needs no separate
		// Context field.
		addMenuItem(text, mInflater.getContext().getResources().getDrawable(drawableId), actionTag);
	}

	public void addMenuItem(String text, Drawable drawable, int actionTag) {
		mItems.add(new ListItem(text, drawable, actionTag));
	}

	/**
	 * convertView must be an add_list_item TextView, because the cast expects one. A reused view
	 * gets both its text and its drawable reset.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = (TextView) mInflater.inflate(R.layout.add_list_item, parent, false);
		}
		ListItem item = mItems.get(position);
		textView.setText(item.text);
		textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
		return textView;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// Rows are only ever appended, never removed, so a row's position is also its stable id.
		return position;
	}
}
