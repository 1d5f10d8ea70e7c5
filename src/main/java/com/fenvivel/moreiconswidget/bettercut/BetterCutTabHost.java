/*
 * Plays two roles. Launched with a package name, onCreate lists that package's top-level assets
 * and adds one tab per entry whose name contains "icons", each tab running BetterCutActivity on
 * that folder. Called through betterCutFiles from another activity, it instead shows a dialog of
 * installed icon packs. The dialog's onClick either opens a store search or starts a new
 * BetterCutTabHost for the chosen pack, for a result, from that calling activity. The dialog rows
 * and tempList are built in the same order so a row maps to a package, and all dialog state is
 * cleared after one click.
 */
package com.fenvivel.moreiconswidget.bettercut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TabHost;

import com.fenvivel.moreiconswidget.AddAdapter;
import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.ArrayList;
import java.util.List;

public class BetterCutTabHost extends TabActivity implements
		DialogInterface.OnClickListener {

	public final static AndLogger log = new AndLogger(
			"MIW - BetterCutTabHost").setLoggingEnabled(false);

	GridView mGrid;
	private TabHost tabHost;
	/**
	 * Set in onCreate before any tab is added, so each BetterCutActivity can set its result on
	 * this host.
	 */
	public static Activity activity = null;
	private AddAdapter mAdapter = null;
	private Dialog alertDialog = null;

	/**
	 * Ids passed to AddAdapter. onClick works from the row position, not from these ids.
	 */
	private final static int GET_ICON_PACKS = 0;
	private final static int DO_NOTHING = 1 << 11;

	private List<String> tempList = null;
	private Activity tempActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = null;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			packageName = extras.getString(MoreIconsConstants.PACKAGE);
			log.i("packageName is " + packageName);
		} else {
			finish();
		}

		setContentView(R.layout.bettercut_tab);
		tabHost = getTabHost();
		activity = this;

		try {
			PackageManager pkgmanager = this.getPackageManager();
			Resources myresources = pkgmanager.getResourcesForApplication(packageName);
			AssetManager myassets = myresources.getAssets();
			// An empty path lists the top level of the package's assets.
			String[] myitems = myassets.list("");

			int item_length = myitems.length;

			for (int i = 0; i < item_length; i++) {

				String myitem = myitems[i];
				// A substring match, so entries such as "icons" and "hd_icons" both get a tab,
				// labelled with the folder name.
				if (myitem.contains("icons")) {

					Intent iconIntent = new Intent(this, BetterCutActivity.class);
					iconIntent.putExtra(MoreIconsConstants.PACKAGE, packageName);
					iconIntent.putExtra(MoreIconsConstants.ACTIVITY, myitem);

					tabHost.addTab(tabHost.newTabSpec(myitem).setIndicator(myitem).setContent(iconIntent));
				}

			}

		} catch (Exception e) {
			// Any failure, such as the package not being found, closes the host.
			log.e("There was a problem loading the resources for package "+packageName, e);
			this.finish();
		}
		
	}
	
	public void betterCutFiles(Activity activity) {

		log.i("# in betterCutFiles");
		// Kept so onClick can start activities from the calling activity after the dialog closes.
		tempActivity = activity;
		mAdapter = new AddAdapter(activity);
		tempList = new ArrayList<String>();
		Drawable drawable = null;

		// This store entry is always row 0, which onClick handles on its own.
		drawable = activity.getResources().getDrawable(R.drawable.alert_icon);
		if (mAdapter != null && drawable != null) {
			mAdapter.addMenuItem("Get Icon Packs",
					drawable, GET_ICON_PACKS);
			drawable = null;
		}

		PackageManager pm = activity.getPackageManager();
		List<PackageInfo> packinfo = pm.getInstalledPackages(0);

		if (packinfo != null) {
			log.i("Number of packages found: " + packinfo.size());

			int packinfo_len = packinfo.size();
			for (int ii = 0; ii < packinfo_len; ii++) {
				PackageInfo pinfo = packinfo.get(ii);
				String pkgName = pinfo.packageName;

				// Only packages whose name contains this fragment are offered as packs.
				if (pkgName != null && pkgName.contains("com.betterandroid.icons")) {
					String aLabel = pm.getApplicationLabel(pinfo.applicationInfo).toString();
					String title = aLabel == null ? pkgName : aLabel;

					log.i("Found package: " + pkgName + " title: " + title);
					Drawable icon = null;
					try {
						icon = pm.getApplicationIcon(pkgName);
					} catch (Exception e) {
						log.e("Error getting application icon", e);
					}
					// Falls back to the bundled stock icon when the package's icon can't be read.
					if (icon == null){
						icon = activity.getResources().getDrawable(R.drawable.icon_stock);
					}
					try {
						// If the icon isn't a BitmapDrawable, the cast throws and the package is
						// left out of both the adapter and tempList, which keeps the two aligned.
						Bitmap bitmap = MoreIconsConstants.resizeBitmap(this, 48, 48, ((BitmapDrawable)icon).getBitmap());
						drawable = new BitmapDrawable(bitmap);
						mAdapter.addMenuItem(title, drawable, GET_ICON_PACKS);
						// A tempList index equals the dialog row minus one, because of the store
						// entry at row 0.
						tempList.add(pkgName);
						drawable = null;
					} catch (Exception e) {
						log.e("Error creating and adding the package icon", e);
					}
				}
			}
		}

		drawable = null;
		drawable = activity.getResources().getDrawable(R.drawable.ic_menu_revert);
		if (mAdapter != null && drawable != null) {
			// Appended last, so its row is one past the last pack.
			mAdapter.addMenuItem("Do Nothing", drawable, DO_NOTHING);
			drawable = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Icon Packs");
		builder.setAdapter(mAdapter, this);
		builder.setInverseBackgroundForced(true);
		alertDialog = builder.create();
		alertDialog.show();

	}

	public void onClick(DialogInterface dialog, int which) {
	
		if (which == 0) {
			if (tempActivity != null) {
				// This brings up the market application
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://search?q=bettercut icon pack"));
				tempActivity.startActivity(intent);
			}
		} else {

			// Maps a dialog row to a tempList index. With two packs, rows 1 and 2 become 0 and 1,
			// while the Do Nothing row 3 becomes 2, fails the size check and launches nothing.
			if (which > 0) {
				which--;
			}

			if (tempActivity != null && tempList != null) {
				if (tempList.size() > 0 && which < tempList.size()) {

					String packName = tempList.get(which);
					Intent intent = new Intent(tempActivity,
							BetterCutTabHost.class);
					intent.putExtra(MoreIconsConstants.PACKAGE, packName);
					// The picked icon comes back to tempActivity's onActivityResult under this
					// request code.
					tempActivity.startActivityForResult(intent, MoreIconsConstants.REQUEST_PICK_CUSTOM_ICON);
				}

			}

		}

		
		// Cleared after any choice, so betterCutFiles must run again before another dialog click
		// can do anything.
		tempActivity = null;
		tempList = null;
		mAdapter = null;
	}
}
