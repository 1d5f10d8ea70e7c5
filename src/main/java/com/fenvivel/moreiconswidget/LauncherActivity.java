/*
 * Wraps one resolved activity as a row for ActivityPicker. The constructor loads the label and
 * icon once and copies out the package and class names that the picker later puts into its result
 * intent.
 */
package com.fenvivel.moreiconswidget;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.fenvivel.moreiconswidget.utils.IconResizer;

/**
 * Holds ListItem, one launchable activity of the application list.
 */
public class LauncherActivity {

	public static class ListItem {
		public ResolveInfo resolveInfo;
		public CharSequence label;
		public Drawable icon;
		public String packageName;
		public String className;

		/**
		 * The icon is resized when a resizer is given, else kept as the package manager loads it.
		 */
		public ListItem(PackageManager pm, ResolveInfo resolveInfo, IconResizer resizer) {
			this.resolveInfo = resolveInfo;
			label = resolveInfo.loadLabel(pm);
			// If no label loads, the activity's class name is shown instead.
			if (label == null && resolveInfo.activityInfo != null) {
				label = resolveInfo.activityInfo.name;
			}
			icon = resolveInfo.loadIcon(pm);
			if (resizer != null) {
				icon = resizer.createIconThumbnail(icon);
			}
			packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			className = resolveInfo.activityInfo.name;
		}
	}
}
