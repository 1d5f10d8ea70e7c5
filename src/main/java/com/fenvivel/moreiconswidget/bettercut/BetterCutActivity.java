/*
 * Shows every image in one asset folder of another installed package as a grid, and returns the
 * tapped image as PNG bytes. It runs as tab content inside BetterCutTabHost, which passes the
 * package name and folder name as extras. onCreate loads the bitmaps with loadIcons before the
 * adapter is attached, so the grid starts with the full list. A tap reaches bitmapClick, which
 * sets the result on the hosting tab activity rather than on this one, then finishes.
 */
package com.fenvivel.moreiconswidget.bettercut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BetterCutActivity extends Activity implements View.OnClickListener {

	public final static AndLogger log = new AndLogger(
			"MIW - BetterCutActivity").setLoggingEnabled(false);

	private GridView mGrid;
	/**
	 * The host activity that receives the result. It is read from BetterCutTabHost's static field,
	 * which the host sets before it adds any tab.
	 */
	private Activity tempActivity = null;

	/**
	 * Decoded bitmaps in asset listing order; a grid position indexes straight into this list.
	 */
	private List<Bitmap> mIcons;

	public class AppsAdapter extends BaseAdapter {
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;

			if (convertView == null) {
				i = new ImageView(BetterCutActivity.this);
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Each cell is a fixed 50 by 50 view, and FIT_CENTER scales larger icons down
				// while keeping their aspect.
				i.setLayoutParams(new GridView.LayoutParams(50, 50));
			} else {
				i = (ImageView) convertView;
			}

			Bitmap icon = mIcons.get(position);
			i.setImageBitmap(icon);
			i.setOnClickListener(BetterCutActivity.this);

			return i;
		}

		public final int getCount() {
			return mIcons.size();
		}

		public final Object getItem(int position) {
			return mIcons.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tempActivity = BetterCutTabHost.activity;
		String packageName = null;
		String itemName = null;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			packageName = extras.getString(MoreIconsConstants.PACKAGE);
			log.i("packageName is " + packageName);
			itemName = extras.getString(MoreIconsConstants.ACTIVITY);
			log.i("itemName is " + itemName);
		} else {
			finish();
		}

		loadIcons(packageName, itemName);

		setContentView(R.layout.grid_1);

		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setAdapter(new AppsAdapter());
	}

	private void loadIcons(String pkgName, String itemname) {
		
		// Files that fail to decode are skipped, so positions count only decoded files. If the
		// package or folder can't be read, the exception is logged and the list keeps whatever
		// loaded before it, possibly nothing.
		mIcons = new ArrayList<Bitmap>();

		try {
			PackageManager pkgmanager = this.getPackageManager();
			Resources myresources = pkgmanager.getResourcesForApplication(pkgName);
			AssetManager myassets = myresources.getAssets();
			
			String[] files = myassets.list(itemname);

			for (int f = 0; f < files.length; f++) {

				String fname = files[f];
				// Asset paths are relative to the asset root, so file "a.png" in folder "icons"
				// opens as "icons/a.png".
				String lname = itemname + "/" + fname;
				InputStream istr = myassets.open(lname);

				Bitmap icon = null;
				if (istr != null) {
					icon = BitmapFactory.decodeStream(istr);
					istr.close();
					if (icon != null) {
						mIcons.add(icon);
						icon = null;
					}
				}
			}

		} catch (Exception e) {
			log.e("Error, problem loading bitmaps", e);
		}

	}

	public void onClick(View v) {
		bitmapClick(v);
	}

	private void bitmapClick(View v) {

		ImageView image = (ImageView) v;
		Drawable drawable = image.getDrawable();

		// getView sets the drawable from a Bitmap, so the cast to BitmapDrawable holds for grid
		// cells.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
		byte[] byteArray = stream.toByteArray();
		if (byteArray != null) {
			log.i("Length of byte array is " + byteArray.length);

			// The result intent is this tab's own launch intent, so it also carries the package
			// and folder extras next to the icon bytes.
			Intent intent = getIntent();
			intent.putExtra(MoreIconsConstants.CUSTOM_ICON, byteArray);
			// The result is set on the tab host because the caller started the host, not this tab,
			// for a result.
			tempActivity.setResult(RESULT_OK, intent);
			finish();
		}
	}
}
