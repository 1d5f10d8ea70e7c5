package com.fenvivel.moreiconswidget.database;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.IconResizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one SQLiteDatabase that is opened in the constructor. Every public method checks that the
 * handle is open and, if it is not, returns null or false instead of throwing. Rows are addressed
 * by the pair appWidgetId and configName.
 */
public class SQLDatabase {

	// ########################################################################
	// class level variables
	
	// the logger class
	public static final AndLogger log = new AndLogger("MIW - SQLDatabase").setLoggingEnabled(false);
	
	// the actual database
	private SQLiteDatabase database = null;
	
	// ########################################################################
	// constructor/methods
	
	/**
	 * Constructor.  Opens (or creates) the database using the given context.
	 */
	public SQLDatabase(Context context) {
		log.i("# in SQLDatabase");
		setupDatabase(context);
	}
	
	/**
	 * Get the underlying SQLiteDatabase object
	 * @return
	 */
	public SQLiteDatabase getDatabase() {
		log.i("# in getDatabase");
		
		return this.database;
	}
	
	/**
	 * Close the database
	 */
	public void closeDatabase() {
		log.i("# in closeDatabase");
		
		try {
			// The isOpen check turns a second close into a no-op.
			if (this.database != null && this.database.isOpen() == true) {
				log.i("closing database");
				this.database.close();
			}
		} catch (Exception ex) {
			log.e("Error closing database", ex);
		}
	}
	
	/**
	 * Set up the database if needed
	 */
	private void setupDatabase(Context context) {
		log.i("# in setupDatabase");
		
		// if database is already not null we are done
		if (this.database != null) {
			log.i("database already open, no need to open again");
		} else {
		
			// open up (or create) the database
			try {
				this.database = context.openOrCreateDatabase(SQLConstants.DATABASE_NAME, Context.MODE_PRIVATE, null);
				
				// create the config table if it doesnt already exist
				StringBuilder sb = new StringBuilder();
				
				// Nothing in the schema makes the pair appWidgetId and configName unique; only
				// insertOrUpdateItem's select-before-write keeps one row per pair. Because of IF
				// NOT EXISTS, editing this statement changes only newly created databases.
				sb.append("CREATE TABLE IF NOT EXISTS ").append(SQLConstants.TABLE_CONFIG).append(" ( ");
				sb.append(SQLConstants.COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
				sb.append(SQLConstants.COL_APPWIDGETID).append(" INTEGER, ");
				sb.append(SQLConstants.COL_CONFIGNAME).append(" TEXT NOT NULL, ");
				sb.append(SQLConstants.COL_PACKAGENAME).append(" TEXT NOT NULL, ");
				sb.append(SQLConstants.COL_ACTIVITYNAME).append(" TEXT, ");
				sb.append(SQLConstants.COL_EXTRA).append(" TEXT, ");
				sb.append(SQLConstants.COL_TITLE).append(" TEXT, ");
				sb.append(SQLConstants.COL_ICON).append(" BLOB");
				sb.append(");");
				
				this.database.execSQL(sb.toString());
				log.i("connection to the database created");
			} catch (Exception ex) {
				log.e("Error opening or creating the database", ex);
				
				if (this.database != null && this.database.isOpen() == true) {
					this.database.close();
				}
				
				// With the handle null, every later call takes its "database is not open" branch.
				// setupDatabase runs only from the constructor, so retrying needs a new
				// SQLDatabase.
				this.database = null;
			}
			
		}
	}
	
	// ########################################################################
	// querying methods
	
	/**
	 * select all saved items for a certain appWidgetId
	 * @param context
	 * @param appWidgetId the appWidgetId to match
	 * @return a map of AppInfo ojbects
	 */
	public Map<String,AppInfo> selectAllItems(Context context, int appWidgetId) {
		// Returns null when the database is not open and an empty map when no rows match. Rows
		// with an empty configName, or whose AppInfo comes back null, are skipped. If two rows
		// share a configName, the one read later replaces the earlier one.
		log.i("# in selectAllItems");
		
		// map to return
		Map<String,AppInfo> map = null;
		
		// we assume valid appWidgetId
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			// create a new map
			map = new HashMap<String,AppInfo>();
			
			// get all items for this appWidgetId
			String[] columns = {SQLConstants.COL_CONFIGNAME, SQLConstants.COL_PACKAGENAME, SQLConstants.COL_ACTIVITYNAME, SQLConstants.COL_EXTRA, SQLConstants.COL_TITLE, SQLConstants.COL_ICON};
			String where = SQLConstants.COL_APPWIDGETID + " = ?";
			// Selection args are strings. The INTEGER affinity of the column makes "5" compare
			// equal to a stored 5.
			String[] whereArgs = {Integer.toString(appWidgetId)};
			
			try {
				
				Cursor cursor = this.database.query(SQLConstants.TABLE_CONFIG, columns, where, whereArgs, null, null, null);
				
				if (cursor != null) {
					
					// get all results from the cursor
					boolean bStop = cursor.moveToFirst() != true;
					
					Integer counter = 0;
					
					while (bStop == false) {
						
						counter++;
						
						// get the config name
						String configName = cursor.getString(cursor.getColumnIndex(SQLConstants.COL_CONFIGNAME));
						
						// try to create the app info ojbect
						if (MoreIconsConstants.isNullOrEmpty(configName) == true) {
							log.i("configName is null, moving on");
						} else {
							log.i("Found configName in database " + configName);
							try {
								// try to create the app info
								AppInfo ai = this.createAppInfo(context, cursor);
								
								if (ai == null) {
									log.i("AppInfo ai is null, moving on");
								} else {
									log.i("AppInfo ai isnt null");
									// add to map
									map.put(configName, ai);
								}
							} catch (Exception ex) {
								log.e("Error getting the AppInfo from createAppInfo", ex);
							}
						}
						
						bStop = cursor.moveToNext() != true;
					}
					
					// close the cursor
					cursor.close();
				}
				
			} catch (Exception ex) {
				log.e("Error: There was a problem with the database results", ex);
			}
		} else {
			log.i("database is not open");
		}
		
		return map;
	}
	
	/**
	 * Create app info.  Used by selectOneItem and selectAllItems
	 * @param context the context
	 * @param cursor the database cursor pointing to the row
	 * @return
	 */
	private AppInfo createAppInfo(Context context, Cursor cursor) {
		// Reads the cursor's current row without moving it. The cursor must include the package,
		// activity, extra, title and icon columns, which both callers select. Returns null
		// whenever no package name could be read.
		log.i("# in createAppInfo");
		
		// app info to return
		AppInfo ai = null;
		
		// variables read from database
		String packageName = null;
		String activityName = null;
		String extra = null;
		String title = null;
		byte[] icon = null;
		
		// If a read fails partway, the fields after it stay null. A null package name then makes
		// the method return null.
		try {
			packageName = cursor.getString(cursor.getColumnIndex(SQLConstants.COL_PACKAGENAME));
			activityName = cursor.getString(cursor.getColumnIndex(SQLConstants.COL_ACTIVITYNAME));
			extra = cursor.getString(cursor.getColumnIndex(SQLConstants.COL_EXTRA));
			title = cursor.getString(cursor.getColumnIndex(SQLConstants.COL_TITLE));
			icon = cursor.getBlob(cursor.getColumnIndex(SQLConstants.COL_ICON));
		} catch (Exception ex) {
			log.e("Error reading from the database cursor", ex);
		}
		
		// =============================================================================================
		// now we have the database cursor items, proceed to make an AppInfo object
		
		// we have to have a package name at the least
		if (MoreIconsConstants.isNullOrEmpty(packageName) == true) {
			
			log.i("packageName is null, returning");
			
		} else {
			log.i("packageName is " + packageName);
			
			// create the new AppInfo object
			ai = new AppInfo();
			ai.packageName = packageName;
			
			// activity name can be null
			if (MoreIconsConstants.isNullOrEmpty(activityName) == true) {
				
				// dont do anything here
				
			} else {
				log.i("activityName is " + activityName);
				ai.activityName = activityName;
			}
			
			// title should always be set
			if (MoreIconsConstants.isNullOrEmpty(title) == true) {
				log.i("title was null or empty, setting to blank");
				// An empty string rather than null, so callers can use the title without a null
				// check.
				ai.title = "";
			} else {
				log.i("title is " + title);
				ai.title = title;
			}
			
			// if extra is available, go ahead and load it
			if (extra == null) {
				
				// dont do anything here
				
			} else {
			
				// depending on the package name, load extra param
				if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL) 
						|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS) 
						|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL)) {
					// Extra is kept only for the three DIRECT keys, and then as phoneNumber. It is
					// tested for null only, so an empty string is still assigned.
					log.i("extra is " + extra);
					ai.phoneNumber = extra;
				}
				
			}
			
			// activity info used later to load the icon, stays null if there is no component
			ActivityInfo actInfo = null;
			
			// component
			if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONFIG) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SHORTCUT) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_APPLICATION) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CLEARED) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_CONTACTS) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTDIAL) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTSMS) 
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_DIRECTEMAIL)) {
						
					// dont do anything here, no component needed
					// we simply create an AppInfo with just these values
					
			} else if (MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BOOKMARKS)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BLUETOOTH)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIMAX)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_BATTERY)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_GPS)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_WIFI)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_SILENT)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_VIBRATE)
							|| MoreIconsConstants.isEqual(packageName, MoreIconsConstants.PACKAGE_AIRPLANE)) {
					
					// dont do anything
					// this is a static string package name with no component, as is the case with bookmark, bluetooth, etc
					
			} else {
				
				// create a component name object
				log.i("creating AppInfo for an application");
				
				// at this point we have an application/shortcut
				// make the component by passing in the package and activity name
				ai.setComponent(packageName, activityName);
				
				// check to make sure we have a correct component
				ComponentName compName = ai.componentName;
				// Only package names outside both keyword lists get here. The keyword names are
				// fixed strings with no component, so for them actInfo stays null and the stored
				// blob is their only icon source.
				if (compName != null) {
					
					// try again to get actual activity info so we can get the icon
					try {
						// Flags 0 is enough because the ActivityInfo is only used to load the icon
						// below. If the lookup fails, actInfo stays null, but setActivity is still
						// tried and the AppInfo is still returned.
						actInfo = context.getPackageManager().getActivityInfo(compName, 0);
					} catch (Exception ex) {
						
						log.e("Error getting activity info from package manager", ex);
					}
						
					try {
						// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from
						// outside an activity, as a widget does.
						ai.setActivity(compName, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					} catch (Exception ex) {
						log.e("Couldn't find ActivityInfo for selected application [" + ai.packageName + "]", ex);
					}
					
				} else {
					log.i("component is null");
				}
				
			}
				
			// Icon
			Bitmap iconBitmap = null;
			
			// A zero-length blob is treated the same as no stored icon.
			if (icon == null || icon.length <= 0) {
				
				// do nothing
				
			} else {
				
				// get the bitmap from the byte array
				try {
					iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
					
					ai.icon = new BitmapDrawable(iconBitmap);
					log.i("Icon loaded, length " + icon.length);
					
					// get an icon bitmap
					try {
						// decodeByteArray returns null for data it cannot decode. Reading the
						// bitmap back from the drawable sends that case into the fallback below.
						iconBitmap = ((BitmapDrawable)ai.icon).getBitmap();
					} catch (Exception ex) {
						log.e("Error: Couldn't turn the drawable into a bitmap", ex);
					}
					
				} catch (Exception ex) {
					log.e("Error loading/decoding bitmap", ex);
				}
			}
			
			// so, if at this point the iconBitmap is null, we will try to pull the icon from the package manager again
			if (iconBitmap == null) {
				// The fallback applies only when an ActivityInfo was found. For keyword types
				// without a decodable blob, ai.icon is left as set above.
				log.i("Bitmap data is null or empty");
				
				// only possible if we found activity info
				if (actInfo == null) {
					// do nothing
				} else {
					
					// see if we can load the icon from the manifest
					Drawable iconDrawable = null;
					
					try {
						iconDrawable = actInfo.loadIcon(context.getPackageManager());
					} catch (Exception ex) {
						log.e("Error: There was a problem loading the iconDrawable from the activityInfo.loadIcon method", ex);
					}
					
					// sanity check on iconDrawable
					if (iconDrawable != null) {
						// yay, we got the icon from the loadIcon of actInfo
						ai.icon = new IconResizer(context).createIconThumbnail(iconDrawable);
						log.i("icon was loaded from the package manager");
					} else {
						// The stock icon is used only when an ActivityInfo exists but loadIcon
						// threw or returned null.
						ai.icon = context.getResources().getDrawable(R.drawable.icon_stock);
						log.i("stock icon was loaded");
					}

				}

			}

		}
				
		return ai;
	}
	
	/**
	 * Get one item record from the database
	 * @param context the context
	 * @param appWidgetId the appWidgetId the item is saved with
	 * @param configName the configName of the record
	 * @return the AppInfo object
	 */
	public AppInfo selectOneItem(Context context, int appWidgetId, String configName) {
		// Returns null when the database is not open, when no row matches, or when createAppInfo
		// returns null for the row. If several rows match, only the first is used.
		log.i("# in selectOneItem");
		
		// ap info to return
		AppInfo ai = null;
		
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			// get the item for this appWidgetId and configName
			String[] columns = {SQLConstants.COL_PACKAGENAME, SQLConstants.COL_ACTIVITYNAME, 
					SQLConstants.COL_EXTRA, SQLConstants.COL_TITLE, SQLConstants.COL_ICON};
			String where = SQLConstants.COL_APPWIDGETID + " = ? AND " + SQLConstants.COL_CONFIGNAME + " = ?";
			String[] whereArgs = {Integer.toString(appWidgetId), configName};
			
			try {
			
				Cursor cursor = this.database.query(SQLConstants.TABLE_CONFIG, columns, where, whereArgs, null, null, null);
				
				if (cursor != null) {
					
					// get first result from the cursor
					boolean bStop = cursor.moveToFirst() != true;
					
					Integer counter = 0;
					
					while (bStop == false) {
						
						counter++;
						
						// only create the first one we find
						log.i("Going to create AppInfo from database cursor");
						ai = this.createAppInfo(context, cursor);
						
						// force break after the first one we find
						bStop = true;
					}
					
					// close the cursor
					cursor.close();
				}
				
			} catch (Exception ex) {
				log.e("Error: Problem with the cursor in the database", ex);
			}
		} else {
			log.i("database is not open");
		}
		
		return ai;
	}

	/**
	 * Select all known appWidgetIds for a given package name
	 * @param context
	 * @param packageName
	 * @return
	 */
	public List<Integer> selectAppWidgetIdsForPackage(Context context, String packageName) {
		// DISTINCT means each appWidgetId appears once, even if the package fills several slots of
		// one widget. Keyword names are stored as package names, so they can be queried too.
		// Returns null when the database is not open and an empty list when nothing matches.
		log.i("# in selectAppWidgetIdsForPackage");
		
		// list to return
		List<Integer> list = null;
		
		if (this.database != null && this.database.isOpen() == true) {
			
			// create a new list
			list = new ArrayList<Integer>();
			
			// get all distinct appWidgetIds for this package name
			String[] columns = {SQLConstants.COL_APPWIDGETID};
			String where = SQLConstants.COL_PACKAGENAME + " = ?";
			String[] whereArgs = {packageName};
			
			try {
				
				// The true argument makes this a SELECT DISTINCT. The null factory gives the
				// default cursor.
				Cursor cursor = this.database.queryWithFactory(null, true, SQLConstants.TABLE_CONFIG, columns, where, whereArgs, null, null, null, null);
				
				if (cursor != null) {
					
					// get all results from the cursor
					boolean bStop = cursor.moveToFirst() != true;
					
					Integer counter = 0;
					
					while (bStop == false) {
						
						counter++;
						
						// add the found appWidgetId to the list
						int appWidgetId = cursor.getInt(cursor.getColumnIndex(SQLConstants.COL_APPWIDGETID));
						log.i("read appWidgetId from database " + appWidgetId);
						list.add(appWidgetId);
						
						bStop = cursor.moveToNext() != true;
					}
					
					// close the cursor
					cursor.close();
				}
			
			} catch (Exception ex) {
				log.e("Error: Problem with the cursor in the database", ex);
			}
		} else {
			log.i("database is not open");
		}
		
		// return the list
		return list;
	}
	
	/**
	 * Get all known appWidgetIds in the database
	 * @return a list of appWidgetIds
	 */
	public List<Integer> selectAppWidgetIds() {
		// Returns null when the database is not open, otherwise a possibly empty list. If the
		// cursor fails partway, the list holds the ids read so far.
		log.i("# in selectAppWidgetIds");
		
		if (this.database != null && this.database.isOpen() == true) {
			
			// query between all distinct appWidgetId values in the database
			String[] columns = {SQLConstants.COL_APPWIDGETID};
			
			// build up an array of found AppWIdgetIds
			List<Integer> intList = new ArrayList<Integer>();
			
			try {
			
				// DISTINCT with no WHERE clause gives each stored appWidgetId once, in no defined
				// order.
				Cursor cursor = this.database.queryWithFactory(null, true, SQLConstants.TABLE_CONFIG, columns, null, null, null, null, null, null);
				
				if (cursor != null) {
					
					// navigate through the results of the query
					boolean bStop = cursor.moveToFirst() != true;
					
					while (bStop == false) {
						
						// add the appWidgetId to the list
						Integer appWidgetId = cursor.getInt(cursor.getColumnIndex(SQLConstants.COL_APPWIDGETID));
						intList.add(appWidgetId);
						
						bStop = cursor.moveToNext() != true;
					}
					
					if (intList.size() > 0) {
						log.i("Found " + intList.size() + " appWidgetIds in the database");
					}
					
					// close the cursor
					cursor.close();
				}
				
			} catch (Exception ex) {
				log.e("Error: Problem with the cursor in the database", ex);
			}
			
			// return the built list
			return intList;
			
		} else {
			log.i("database is not open");
			return null;
		}
	}
	
	// ##############################################################################################################
	// database INSERT methods
	
	/**
	 * Insert or update an item in the database
	 * @param appWidgetId
	 * @param configName
	 * @param packageName
	 * @param activityName can be null
	 * @param extra can be null
	 * @param title
	 * @param icon the icon, can be null
	 */
	public boolean insertOrUpdateItem(Context context, int appWidgetId, String configName, String packageName, String activityName, String extra, String title, Drawable icon) {
		// The existence test goes through selectOneItem, so it builds a full AppInfo, decoding the
		// icon and querying the package manager. A stored row with an empty package name makes
		// that return null, so this path inserts a second row for the same pair instead of
		// updating.
		log.i("# in insertOrUpdateItem");
		// return value
		boolean bSuccess = false;
		
		// determine if we create or update an item
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			if (icon == null) {
				log.i("passed in icon is null");
			} else {
				log.i("passing in icon is not null");
			}
			
			// see if we have an item for this configName/appWidgetId
			AppInfo tempItem = this.selectOneItem(context, appWidgetId, configName);
			
			if (tempItem == null) {
				// nothing found, go ahead and insert
				log.i("going to insertNewItem");
				bSuccess = this.insertNewItem(context, appWidgetId, configName, packageName, activityName, extra, title, icon);
			} else {
				// found something, go ahead and update
				log.i("going to updateItem");
				bSuccess = this.updateItem(context, appWidgetId, configName, packageName, activityName, extra, title, icon);
			}
			
		} else {
			log.i("database is not open");
		}
		
		// return success boolean
		return bSuccess;
	}
	
	/**
	 * Insert new item into the database
	 * @param appWidgetId
	 * @param configName
	 * @param packageName
	 * @param activityName
	 * @param extra
	 * @param title
	 * @param icon
	 */
	public boolean insertNewItem(Context context, int appWidgetId, String configName, String packageName, String activityName, String extra, String title, Drawable icon) {
		log.i("# in insertNewItem (Drawable icon)");
		
		Bitmap iconBitmap = null;
		
		if (icon != null) {
			// turn drawable into bitmap
			iconBitmap = ((BitmapDrawable)icon).getBitmap();
		}
		
		return this.insertNewItem(context, appWidgetId, configName, packageName, activityName, extra, title, iconBitmap);
	}
	
	/**
	 * Insert new item into the database
	 * @param appWidgetId
	 * @param configName
	 * @param packageName
	 * @param activityName
	 * @param extra
	 * @param title
	 * @param icon
	 */
	public boolean insertNewItem(Context context, int appWidgetId, String configName, String packageName, String activityName, String extra, String title, Bitmap icon) {
		log.i("# in insertNewItem (Bitmap icon)");
		
		// return value
		boolean bSuccess = false;
		
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			ContentValues cv = new ContentValues();
			// activityName, extra and title may be null and are stored as NULL. configName and
			// packageName are NOT NULL columns, so a null in either makes the insert fail.
			cv.put(SQLConstants.COL_APPWIDGETID, appWidgetId);
			cv.put(SQLConstants.COL_CONFIGNAME, configName);
			cv.put(SQLConstants.COL_PACKAGENAME, packageName);
			cv.put(SQLConstants.COL_ACTIVITYNAME, activityName);
			cv.put(SQLConstants.COL_EXTRA, extra);
			cv.put(SQLConstants.COL_TITLE, title);
			
			// With no icon the column is left out, so the row gets NULL, which reads back as no
			// stored icon.
			if (icon != null) {
				byte[] byteArr = this.getBitmapAsByteArray(icon);
				
				if (byteArr == null) {
					log.i("byte array is null");
				} else {
					log.i("byte array is not null, length is " + byteArr.length);
				}
				
				cv.put(SQLConstants.COL_ICON, byteArr);
			} else {
				log.i("icon is null");
			}
			
			// see if the insert worked
			try {
				// insert reports a failed row, such as a NOT NULL violation, by returning -1
				// rather than throwing.
				long id = this.database.insert(SQLConstants.TABLE_CONFIG, null, cv);
				
				if (id == -1) {
					bSuccess = false;
				} else {
					bSuccess = true;
				}
			} catch (Exception ex) {
				log.e("Error: problem inserting into the database", ex);
				bSuccess = false;
			}
			
		} else {
			log.i("database is not open");
		}
		
		return bSuccess;
	}
	
	/**
	 * Compress a bitmap to PNG and return the bytes
	 * @param bitmap the bitmap to compress
	 * @return the PNG data
	 */
	private byte[] getBitmapAsByteArray(Bitmap bitmap) {
		log.i("# in getBitmapAsByteArray");
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument is ignored. The size of the bytes depends only
		// on the bitmap.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
		byte[] byteArr = outputStream.toByteArray();
		
		if (byteArr != null) {
			log.i("Length of byte array is " + byteArr.length);
		}
		
		return byteArr;
	}

	// #######################################################################
	// database DELETE methods
	
	/**
	 * Remove all items tied to an appWidgetId
	 * @param appWidgetId
	 * @return true for success, false otherwise
	 */
	public boolean removeItems(Context context, int appWidgetId) {
		// Returns false both on error and when no row matched, so removing a widget that had no
		// saved items also reports false.
		log.i("# in remoteItems");

		// return value
		boolean bSuccess = false;
		
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			// delete all items that match this appWidgetId
			String where = SQLConstants.COL_APPWIDGETID + " = ?";
			String[] whereArgs = {Integer.toString(appWidgetId)};
			
			try {
				// see if anything was deleted
				int ret = this.database.delete(SQLConstants.TABLE_CONFIG, where, whereArgs);
				
				if (ret > 0) {
					bSuccess = true;
				}
			} catch (Exception ex) {
				log.e("Error: There was a problem deleting from the database", ex);
			}
		} else {
			log.i("database is not open");
		}
		
		// return success
		return bSuccess;
	}

	/**
	 * Remove one items tied to an appWidgetId and configName
	 * @param appWidgetId
	 * @return true for success, false otherwise
	 */
	public boolean removeItem(Context context, int appWidgetId, String configName) {
		// Deletes every row for the pair, so any duplicates for it go too. Returns false when
		// nothing matched.
		log.i("# in removeItem");

		// return value
		boolean bSuccess = false;
		
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			// delete all items that match this appWidgetId and configName
			String where = SQLConstants.COL_APPWIDGETID + " = ? AND " + SQLConstants.COL_CONFIGNAME + " = ?";
			String[] whereArgs = {Integer.toString(appWidgetId), configName};
			
			try {
			
				// see if anything was deleted
				int ret = this.database.delete(SQLConstants.TABLE_CONFIG, where, whereArgs);
				
				if (ret > 0) {
					bSuccess = true;
				}
			} catch (Exception ex) {
				log.e("Error: Problem deleting from the database", ex);
			}
		} else {
			log.i("database is not open");
		}
		
		// return success
		return bSuccess;
	}


	// #######################################################################
	// database UPDATE methods
	
	/**
	 * Update an item in the database.  
	 * Wrapper method that turns the drawable into a bitmap.
	 * @param appWidgetId
	 * @param configName
	 * @param packageName
	 * @param activityName can be null
	 * @param extra can be null
	 * @param title
	 * @param icon the icon, can be null
	 * @return
	 */
	public boolean updateItem(Context context, int appWidgetId, String configName, String packageName, String activityName, String extra, String title, Drawable icon) {
		log.i("# in updateItem (Drawable icon)");
		
		Bitmap iconBitmap = null;
		
		if (icon != null) {
			log.i("icon is not null");
			// Same precondition as insertNewItem: a Drawable that is not a BitmapDrawable throws
			// ClassCastException here.
			iconBitmap = ((BitmapDrawable)icon).getBitmap();
		} else {
			log.i("icon is null");
		}
		
		return this.updateItem(context, appWidgetId, configName, packageName, activityName, extra, title, iconBitmap);
	}
	
	/**
	 * Update an item in the database
	 * @param appWidgetId
	 * @param configName
	 * @param packageName
	 * @param activityName can be null
	 * @param extra can be null
	 * @param title
	 * @param icon the icon, can be null
	 * @return
	 */
	public boolean updateItem(Context context, int appWidgetId, String configName, String packageName, String activityName, String extra, String title, Bitmap icon) {
		// Only package, activity, extra, title and, when given, the icon are rewritten;
		// appWidgetId and configName stay as they are. A null icon leaves the stored icon
		// untouched, so an icon cannot be cleared through this method. Returns false when no row
		// matched.
		log.i("# in updateItem (Bitmap icon)");
		
		// return value
		boolean bSuccess = false;
		
		if (this.database != null && this.database.isOpen() == true) {
			log.i("appWidgetId is " + appWidgetId);
			
			// create content values to update
			ContentValues cv = new ContentValues();
			cv.put(SQLConstants.COL_PACKAGENAME, packageName);
			cv.put(SQLConstants.COL_ACTIVITYNAME, activityName);
			cv.put(SQLConstants.COL_EXTRA, extra);
			cv.put(SQLConstants.COL_TITLE, title);
			
			// If encoding fails, the other columns are still updated and the old icon stays.
			if (icon != null) {
				try {
					byte[] byteArr = this.getBitmapAsByteArray(icon);
					log.i("icon byte length is " + byteArr.length);
					cv.put(SQLConstants.COL_ICON, this.getBitmapAsByteArray(icon));
				} catch (Exception ex) {
					log.e("Error: Problem getting the byte[] array from the icon", ex);
				}
			} else {
				log.i("icon is null");
			}
			
			// id we are updating the row on
			String where = SQLConstants.COL_APPWIDGETID + " = ? AND " + SQLConstants.COL_CONFIGNAME + " = ?";
			String[] whereArgs = {Integer.toString(appWidgetId), configName};
			
			// see if anything happened in the update
			try {
				// update returns the number of rows changed; zero means no row had this pair.
				int ret = this.database.update(SQLConstants.TABLE_CONFIG, cv, where, whereArgs);
				
				if (ret > 0) {
					bSuccess = true;
				}
			} catch (Exception ex) {
				log.e("Error: Problem updating the database", ex);
			}
		} else {
			log.i("database is not open");
		}

		// return success boolean
		return bSuccess;
	}
	
}
