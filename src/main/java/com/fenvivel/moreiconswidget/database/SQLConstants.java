/*
 * Fixed names of the database, its single table and its columns, from which SQLDatabase builds its
 * CREATE TABLE statement and every query.
 */
package com.fenvivel.moreiconswidget.database;

public class SQLConstants {
	
	// database name
	public static final String DATABASE_NAME = "MoreIconsWidgetDB";
	
	// table names
	public static final String TABLE_CONFIG = "miw_config_table";
	
	// column names
	public static final String COL_ID = "col_id";
	/**
	 * Paired with COL_CONFIGNAME, this picks out the one row that is selected, updated or removed.
	 */
	public static final String COL_APPWIDGETID = "col_appwidgetid";
	public static final String COL_CONFIGNAME = "col_configname";
	public static final String COL_PACKAGENAME = "col_packagename";
	public static final String COL_ACTIVITYNAME = "col_activityname";
	/**
	 * Loaded as a phone number only for the direct dial, SMS and email packages.
	 */
	public static final String COL_EXTRA = "col_extra";
	public static final String COL_TITLE = "col_title";
	/**
	 * Holds the icon as PNG bytes.
	 */
	public static final String COL_ICON = "col_icon";
	
}
