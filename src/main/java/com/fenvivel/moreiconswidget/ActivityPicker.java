/*
 * Shows the shared application list as rows of label and icon, and when a row is tapped returns a
 * copy of the caller's intent pointed at that row's activity. onCreate binds the adapter to the
 * same list that onListItemClick indexes, so a tapped position is always an index into items. The
 * screen finishes right after setting its result, so the caller reads the chosen activity from the
 * result intent's component.
 */
package com.fenvivel.moreiconswidget;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists MoreIconsConstants.APP_LIST. Picking a row returns RESULT_OK with the EXTRA_INTENT it was
 * started with (its CONFIG_NAME kept), its component set to the chosen activity.
 */
public class ActivityPicker extends ListActivity {

	private List<LauncherActivity.ListItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		items = MoreIconsConstants.APP_LIST;
		// APP_LIST may be null here, because ConfigTest clears it and saving the config leaves it
		// null. An empty list gives an empty screen instead of failing when the adapter is built.
		if (items == null) {
			items = new ArrayList<LauncherActivity.ListItem>();
		}
		final LayoutInflater inflater = getLayoutInflater();
		setListAdapter(new ArrayAdapter<LauncherActivity.ListItem>(this, R.layout.pick_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as it is, so both its text and its left drawable are
				// set on every call. A row can never keep the icon of an item it showed before.
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = (TextView) inflater.inflate(R.layout.pick_item, parent, false);
				}
				LauncherActivity.ListItem item = getItem(position);
				textView.setText(item.label);
				textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
				return textView;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		LauncherActivity.ListItem item = items.get(position);
		// The intent is copied, not edited in place, so its extras (CONFIG_NAME among them) go
		// back to the caller unchanged. Only the component differs from what the caller sent.
		Intent intent = new Intent((Intent) getIntent().getParcelableExtra(Intent.EXTRA_INTENT));
		intent.setClassName(item.packageName, item.className);
		setResult(RESULT_OK, intent);
		finish();
	}
}
