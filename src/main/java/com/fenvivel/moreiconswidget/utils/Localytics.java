/*
 * Sends usage analytics through a single static LocalyticsSession shared by every method of the
 * class. The static tagEvent variants open the session lazily on first use and drop events if it
 * can't be created. Uploads depend on the user's opt-out preference unless UNLICENSED is set.
 * trackStats gathers three reports for one widget id: device details, the widget's preference
 * values, and a per-type count of its items. Each report is sent as its own event. The tracking
 * helpers only send when a session already exists, and they swallow their own exceptions, so a
 * failing report doesn't stop the others.
 */
package com.fenvivel.moreiconswidget.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.Localytics.android.LocalyticsSession;
import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.util.HashMap;
import java.util.Map;

public class Localytics {

	public static final AndLogger log = new AndLogger("MIW - Localytics").setLoggingEnabled(false);
	/**
	 * When true, upload sends data even if the user has opted out of analytics.
	 */
	public static boolean UNLICENSED = false;

	/**
	 * Null until startLocalytics first runs. close does not set it back to null, so after close
	 * the tag methods see a non-null session and don't reopen it.
	 */
	public static LocalyticsSession localytics;
	public static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_APP_KEY";
	public static final String PAGE_VISITS = "Page Visits";
	public static final String PAGE = "Page";
	public static final String BACKEDUP = "Backedup Settings";
	public static final String RESTORED = "Restored Settings";
	public static final String PHONE_DATA = "Phone Data";
	public static final String WIDGET_OPTIONS = "Widget Options";
	public static final String WIDGET_ICONS = "Widget Icons";
	public static final int ALLOW = 1;
	public static final int DONT_ALLOW = 2;
	public static final int ERROR = 3;

	/* Start Localytics session */
	public static boolean startLocalytics(Context context) {
		log.i("# in startLocalytics");
		try {
			if (localytics == null) {
				localytics = new LocalyticsSession(context, LOCALYTICS_KEY);
				localytics.open();
			}

			if (localytics != null) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;

	}

	/* Localytics Tag Event */
	public static void tagPageView(Context context, String page) {
		tagEvent(context, PAGE_VISITS, PAGE, page);
	}

	/**
	 * Wraps the single key/value pair in a map. If starting the session fails, the event is
	 * dropped without notice.
	 */
	public static void tagEvent(Context context, String event, String key, String value) {
		// Starts localytics if not started
		if (localytics == null) {
			startLocalytics(context);
		}

		if (localytics != null) {
			Map<String, String> values = new HashMap<String, String>();
			values.put(key, value);
			localytics.tagEvent(event, values);
		}
	}

	/**
	 * Sends a caller-built attribute map. It is used by the tracking helpers below.
	 */
	public static void tagEvent(Context context, String event, Map<String, String> values) {
		log.i("# in tagEvent");
		// Starts localytics if not started
		if (localytics == null) {
			startLocalytics(context);
		}

		if (localytics != null) {
			localytics.tagEvent(event, values);
		}
	}

	/**
	 * Sends an event with no attributes.
	 */
	public static void tagEvent(Context context, String event) {
		log.i("# in tagEvent");
		// Starts localytics if not started
		if (localytics == null) {
			startLocalytics(context);
		}

		if (localytics != null) {
			localytics.tagEvent(event);
		}
	}

	/* Localytics upload */
	public static void upload(Context context) {
		log.i("# in upload");
		try {
			SharedPreferences appPreferences = context.getSharedPreferences(MoreIconsConstants.CONFIG_NAME, Context.MODE_PRIVATE);
			boolean analyticsMode = appPreferences.getBoolean(MoreIconsConstants.ANALYTICS_OPTOUT, false);
			if ((UNLICENSED || !analyticsMode) && localytics != null) {
				localytics.upload();
			}
		} catch (Exception e) {
			// die silently
		}
	}

	/* Localytics close */
	public static void close() {
		log.i("# in close");
		try {
			if (localytics != null) {
				localytics.close();
			}
		} catch (Exception e) {
			// die silently
		}
	}

	/**
	 * Sends up to three events in a fixed order: phone data, widget options, then widget icon
	 * counts. None of them starts a session, so the caller must have started one first.
	 */
	public void trackStats(Context context, int id) {
		log.i("# in trackStats");

		// Phone Details
		trackPhoneStats(context);

		// Track Options - Layout, vibrate mode, icon color, label mode, hide
		// config icon
		trackWidgetOptions(context, id);

		// Track Widget Info - How many of each widget type are there?
		trackWidgetIcons(context, id);

	}

	/**
	 * Collects build fields and the network country and operator from TelephonyManager. It sends
	 * them as one "Phone Data" event, skipped if no session exists.
	 */
	private void trackPhoneStats(Context context) {
		log.i("# in trackPhoneStats");

		try {
			// Phone Details
			if (localytics != null) {
				Map<String, String> values = new HashMap<String, String>();
				values.put("SDK", Build.VERSION.SDK);
				values.put("Brand", Build.BRAND);
				values.put("Device", Build.DEVICE);
				values.put("Display", Build.DISPLAY);
				values.put("Model", Build.MODEL);
				TelephonyManager telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
				values.put("Country", telephonyManager.getNetworkCountryIso());
				values.put("Operator", telephonyManager.getNetworkOperatorName());
				tagEvent(context, PHONE_DATA, values);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Reads the preference map for this widget id and casts each entry to the expected type. A
	 * missing key fails on unboxing, and a wrongly typed value fails on the cast. Either way the
	 * catch swallows the error and no "Widget Options" event is sent.
	 */
	private void trackWidgetOptions(Context context, int id) {
		log.i("# in trackWidgetOptions");
		try {
			if (localytics != null) {
				// Preferences
				Map<String, Object> p = MoreIconsConstants.getPreferences(context, id);
				int layout = (Integer) p.get(MoreIconsConstants.CONFIG_LAYOUT);
				boolean vibrateMode = (Boolean) p.get(MoreIconsConstants.VIBRATE_MODE);
				boolean hideConfigIcon = (Boolean) p.get(MoreIconsConstants.HIDE_CONFIG_ICON);
				String version = (String) p.get(MoreIconsConstants.CONFIG_VERSION);
				int labelMode = (Integer) p.get(MoreIconsConstants.LABEL_MODE);
				int iconColor = (Integer) p.get(MoreIconsConstants.ICON_COLOR);

				Map<String, String> values = new HashMap<String, String>();
				values.put("Layout", Integer.toString(layout));
				values.put("Vibrate Mode", Boolean.toString(vibrateMode));
				values.put("Version", version);
				values.put("Label Mode", Integer.toString(labelMode));
				values.put("Icon Color", Integer.toString(iconColor));
				values.put("Hide Config", Boolean.toString(hideConfigIcon));
				tagEvent(context, WIDGET_OPTIONS, values);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Counts the widget's stored items by type, matching each item's packageName exactly against
	 * the package constants. Items with a null or unmatched packageName are not counted.
	 */
	private void trackWidgetIcons(Context context, int id) {
		log.i("# in trackWidgetIcons");
		// Widget Info
		int gpsToggles = 0;
		int brightnessToggles = 0;
		int autoRotateToggles = 0;
		int vibrateToggles = 0;
		int silentToggles = 0;
		int batteryToggles = 0;
		int airplaneToggles = 0;
		int wifiToggles = 0;
		int bluetoothToggles = 0;
		int shortcuts = 0;
		int contacts = 0;
		int directDials = 0;
		int directSms = 0;
		int directEmails = 0;
		int bookmarks = 0;
		int applications = 0;

		try {
			if (localytics != null) {
				// Widget Items
				SQLDatabase db = new SQLDatabase(context);
				Map<String, AppInfo> apps = db.selectAllItems(context, id);
				db.closeDatabase();

				if (apps != null) {
					AppInfo appInfo;
					String packageName;
					for (String configName : apps.keySet()) {
						appInfo = apps.get(configName);
						packageName = appInfo.packageName;
						if (packageName != null) {
							if (packageName.compareTo(MoreIconsConstants.PACKAGE_GPS) == 0) {
								gpsToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BRIGHTNESS) == 0) {
								brightnessToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_AUTOROTATE) == 0) {
								autoRotateToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_VIBRATE) == 0) {
								vibrateToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_SILENT) == 0) {
								silentToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BATTERY) == 0) {
								batteryToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_AIRPLANE) == 0) {
								airplaneToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_WIFI) == 0) {
								wifiToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BLUETOOTH) == 0) {
								bluetoothToggles++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_CONTACTS) == 0) {
								contacts++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTDIAL) == 0) {
								directDials++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTEMAIL) == 0) {
								directEmails++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTSMS) == 0) {
								directSms++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_APPLICATION) == 0) {
								applications++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_SHORTCUT) == 0) {
								shortcuts++;
							} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_BOOKMARKS) == 0) {
								bookmarks++;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Widget Items
		try {
			// Runs in its own try, so counts gathered before an error in the loop above are still
			// reported. Only non-zero counts become attributes: a widget with two Wi-Fi toggles
			// and nothing else gives {"Wifi Toggle": "2", "Version": ...}.
			if (localytics != null) {
				Map<String, String> values = new HashMap<String, String>();
				if (gpsToggles > 0) {
					values.put("GPS Toggle", Integer.toString(gpsToggles));
				}
				if (brightnessToggles > 0) {
					values.put("Brightness Toggle", Integer.toString(brightnessToggles));
				}
				if (autoRotateToggles > 0) {
					values.put("Auto Rotate Toggle", Integer.toString(autoRotateToggles));
				}
				if (vibrateToggles > 0) {
					values.put("Vibrate Toggle", Integer.toString(vibrateToggles));
				}
				if (silentToggles > 0) {
					values.put("Silent Toggle ", Integer.toString(silentToggles));
				}
				if (batteryToggles > 0) {
					values.put("Battery Info", Integer.toString(batteryToggles));
				}
				if (airplaneToggles > 0) {
					values.put("Airplane Toggle", Integer.toString(airplaneToggles));
				}
				if (wifiToggles > 0) {
					values.put("Wifi Toggle", Integer.toString(wifiToggles));
				}
				if (bluetoothToggles > 0) {
					values.put("Bluetooth Toggle", Integer.toString(bluetoothToggles));
				}
				if (contacts > 0) {
					values.put("Contacts", Integer.toString(contacts));
				}
				if (directDials > 0) {
					values.put("Direct Dial", Integer.toString(directDials));
				}
				if (directSms > 0) {
					values.put("Direct SMS", Integer.toString(directSms));
				}
				if (directEmails > 0) {
					values.put("Direct Email", Integer.toString(directEmails));
				}
				if (shortcuts > 0) {
					values.put("Shortcuts", Integer.toString(shortcuts));
				}
				if (bookmarks > 0) {
					values.put("Bookmarks", Integer.toString(bookmarks));
				}
				if (applications > 0) {
					values.put("Applications", Integer.toString(applications));
				}
				// The app version is always added, so the event is sent even for a widget with no
				// counted items.
				values.put("Version", MoreIconsConstants.VERSION);
				if (values.size() > 0) {
					localytics.tagEvent(WIDGET_ICONS, values);
				}
			}
		} catch (Exception e) {
		}

	}
}
