/*
 * Lists the browser's saved bookmarks and hands the tapped one back to the caller.
 * refreshBookmarks queries the bookmarks provider, turns each row into a BookmarkItemText and
 * installs the adapter. onItemClick then writes the title, url and favicon bytes into the
 * launching intent and finishes with RESULT_OK. The options menu's back item finishes without
 * setting a result, so the caller then sees RESULT_CANCELED.
 */
package com.fenvivel.moreiconswidget.bookmarklist;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

public class BookmarkListActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	public final static AndLogger log = new AndLogger(
			"MIW - BookmarkListActivity").setLoggingEnabled(false);

	private BookmarkItemTextListAdapter itla;

	public static final int MENU_RETURN_ID = Menu.FIRST;
	
	public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	
	Window window;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.i("# in onCreate");

		// Window features must be requested before any content is added. So this comes before
		// getListView, which makes ListActivity install its default content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
 
		getListView().setOnItemClickListener(this);

		this.refreshBookmarks();
	}

	private void refreshBookmarks() {
		log.i("# in refreshFiles");

		// A fresh adapter is built on each call, so calling this again drops the old rows.
		itla = new BookmarkItemTextListAdapter(this);

		Drawable icon = null;
		String title = "";
		String url = "";
		byte[] iconByte = null;
		Cursor cursor = null;
		
		try {

			cursor = getAllBookmarks(getContentResolver());

			if (cursor != null) {

				if (cursor.moveToFirst()) {

					do {
						url = cursor.getString(cursor.getColumnIndex(MoreIconsConstants.BOOKMARKS_URL));
						title = cursor.getString(cursor.getColumnIndex(MoreIconsConstants.BOOKMARKS_TITLE));
						log.i("Read bookmark title - " + title + " url - " + url);

						// The favicon may be null. The bytes are kept even when they fail to
						// decode, and the row then shows no icon.
						iconByte = cursor.getBlob(cursor.getColumnIndex("favicon"));
						icon = null;
						if (iconByte != null) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);
							if (bitmap != null) {
								icon = new BitmapDrawable(bitmap);
								log.i("loaded favicon");
							} else {
								log.i("couldnt load favicon from byte array");
							}
						} else {
							log.i("no favicon returned from the cursor");
						}
						
						BookmarkItemText it = new BookmarkItemText(icon, iconByte, title, url);
						itla.addItem(it);

						icon = null;
						iconByte = null;
						title = null;
						url = null;
						
					} while (cursor.moveToNext());

				}

			}

		} catch (IllegalStateException e) {
			// Only IllegalStateException is caught. The adapter is still set below with whatever
			// rows were read before the failure.
			log.e("Error: Problem reading all of the bookmarks", e);
		} finally {
			if (cursor != null) {
				// Closed in finally so the cursor is released whether the loop ends normally or by
				// an exception.
				cursor.close();
			}
		}
		
		setListAdapter(itla);

	}
	
	private Cursor getAllBookmarks(ContentResolver cr) throws IllegalStateException {
	    log.i("# in getAllBookmarks");

	    // Asks for the url, title and favicon of rows whose bookmark column is 1; other rows are
	    // left out. The result can be null, which refreshBookmarks handles by adding no rows.
	    return cr.query(
	    		BOOKMARKS_URI,
	            new String[]{
	                "url", "title", "favicon"
	            },
	            "bookmark = 1", 
	            null, 
	            null
	    );

	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		log.i("# in onItemClick");

		BookmarkItemText it = (BookmarkItemText)itla.getItem(position);

		if ( it != null ) {
			// pass the selected bookmark and its icon bytes back to the caller and close the activity
			Intent intent = this.getIntent();
			intent.putExtra(MoreIconsConstants.BOOKMARKS_TITLE, it.title);
			intent.putExtra(MoreIconsConstants.BOOKMARKS_URL, it.url);
			intent.putExtra(MoreIconsConstants.BOOKMARKS_ICON, it.iconByte);
			// getIntent returns the same intent the extras were just put on, so they travel with
			// the result.
			setResult(RESULT_OK, getIntent());
			this.finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_RETURN_ID, Menu.NONE, R.string.menu_back).setIcon(R.drawable.ic_menu_revert);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The back item ends the activity with no result set.
		case MENU_RETURN_ID:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}

		return result;

	}
}
