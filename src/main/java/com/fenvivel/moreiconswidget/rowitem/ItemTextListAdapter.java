/*
 * Keeps a list of ItemText rows, appended in the order addItem is called, and binds each row's
 * title and date into an item_list_layout view. A row's position doubles as its id.
 */
package com.fenvivel.moreiconswidget.rowitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of backup files, each an item_list_layout with the file's title and date.
 */
public class ItemTextListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ItemText> mItems = new ArrayList<ItemText>();

	public ItemTextListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(ItemText it) {
		mItems.add(it);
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
		View view = convertView;
		if (view == null) {
			// The view is inflated against parent without being attached, so the list applies the
			// layout params. A recycled view is refilled in place, which is why both text fields
			// are set every time.
			view = LayoutInflater.from(mContext).inflate(R.layout.item_list_layout, parent, false);
		}
		ItemText it = mItems.get(position);
		((TextView) view.findViewById(R.id.title)).setText(it.title);
		((TextView) view.findViewById(R.id.date)).setText(it.date);
		return view;
	}
}
