/*
 * Plain data holder for one saved icon configuration; its fields are public and callers read or
 * write them directly.
 */
package com.fenvivel.moreiconswidget.global;

import android.graphics.Bitmap;

public class ConfigInfo {
	public String configName;
	public String packageName;
	public String activityName;
	public Bitmap icon;
	public String iconFilename;
	public String title;
	public String extra;
	
	/**
	 * The strings start empty rather than null, while icon, iconFilename, title and extra stay
	 * null.
	 */
	public ConfigInfo() {
		configName = "";
		packageName = "";
		activityName = "";
	}
	
	public ConfigInfo(String configName, String packageName, String activityName) {
		this.configName = configName;
		this.packageName = packageName;
		this.activityName = activityName;
	}
}
