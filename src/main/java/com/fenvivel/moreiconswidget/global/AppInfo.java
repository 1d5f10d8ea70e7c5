package com.fenvivel.moreiconswidget.global;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Contacts;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.utils.ContactsReflection;

/**
 * Describes an app by package and activity, or a contact shortcut whose contact URI is stored in
 * activityName.
 */
public class AppInfo {
	
	public final static AndLogger log = new AndLogger("MIW - AppInfo")
				.setLoggingEnabled(false)
				; 
	
	/**
     * The application's package name.
     */
    public String packageName;
    
    /**
     * The application's activity name.
     */
    public String activityName;
    
    /**
     * The application's name for a package/application match.
     */
    public CharSequence title;

    /**
     * The application's icon for a package/application match.
     */
    public Drawable icon;
    
    /**
     * Whether the icon should be filtered.
     */
    boolean filtered;

    /**
     * The intent used to start the application.
     */
    public Intent intent;

    /**
     * The ComponentName of the activity.
     */
    public ComponentName componentName;
    
    /**
     * Contact types that can be loaded.
     */
    public static final int CONTACT_TYPE_CONTACT = 0;
    /**
     * Only these three types query phone columns in loadContact; any other value takes the plain
     * contact path.
     */
    public static final int CONTACT_TYPE_DIRECT_DIAL = 1;
    public static final int CONTACT_TYPE_DIRECT_SMS = 2;
    public static final int CONTACT_TYPE_DIRECT_EMAIL = 3;
    
    /**
     * The phone number, if it was loaded for a direct dial, SMS or e-mail contact.
     */
    public String phoneNumber;
    
    /**
     * Default constructor.
     */
    public AppInfo() {
    	packageName = null;
    	activityName = null;
    }
    
    /**
     * Constructor for just a package.
     * @param packageName The package name of this AppInfo object.
     */
    public AppInfo(String packageName) {
    	this.packageName = packageName;
    	activityName = null;
    }
    
    /**
     * Sets the package and activity names and builds the ComponentName,
     * if both names are given.
     */
    public void setComponent(String packageName, String activityName) {
    	log.i("# in setComponent");
    	// Both names must be non-empty; otherwise every field, including an earlier componentName,
    	// is left as it was.
    	if (!MoreIconsConstants.isNullOrEmpty(packageName) && !MoreIconsConstants.isNullOrEmpty(activityName)) {
    		this.packageName = packageName;
    		this.activityName = activityName;
    		try {
    			componentName = new ComponentName(packageName, activityName);
    		} catch (Exception e) {
    			log.e("Couldn't find ComponentName for package " + packageName + " and activityName" + activityName, e);
    		}
    	}
    }
    
    /**
     * The routine to load all of the Contact's Info for the object.
     * @param contact_type The type of contact to load.
     */
    public void loadContact(Context context, int contact_type) {
    	loadContact(context, contact_type, MoreIconsConstants.LABEL_MODE_ON);
    }

    /**
     * The routine to load all of the Contact's Info for the object.
     * The contact URI is taken from activityName.
     * @param contact_type The type of contact to load.
     */
    public void loadContact(Context context, int contact_type,
    		int label_mode) {
    	String name = null;
		String phone = null;
		int type = -1;
		Uri personUri = null;
		Cursor c = null;
		log.i("# in loadContact");
		
		if (MoreIconsConstants.isNullOrEmpty(activityName)) {
			log.i("activityName is null, returning");
			return;
		}
		
		try {
			Uri contactData = Uri.parse(activityName);
			log.i("URI contactData is " + contactData.toString());
			if ((contact_type == AppInfo.CONTACT_TYPE_DIRECT_DIAL) ||
					(contact_type == AppInfo.CONTACT_TYPE_DIRECT_SMS) ||
					(contact_type == AppInfo.CONTACT_TYPE_DIRECT_EMAIL)) {
				// Columns are read by position 0 to 4, so their order matters; the older schema
				// lists "person" twice so that slots 0 and 1 both give the person id.
				String[] projection =  MoreIconsConstants.isEclair() ? 
						new String[] {"_id", "contact_id", "display_name", "data1", "data2"} : 
							new String[] {"person", "person", "display_name", "number", "type"};
				long contact_id;
				
				c = context.getContentResolver().query(contactData, projection, null, null, null);
				
				try {
					// An empty or null cursor throws on the reads below, which lands in the outer
					// catch.
					c.moveToFirst();
					long id = c.getLong(0);
					contact_id = c.getLong(1);
					name = c.getString(2);
					phone = c.getString(3);
					type= c.getInt(4);
					String data = "Phone is: " + id + " - ContactId: " + contact_id + " - " + name + " - " + phone + " - " + type;
					log.i(data);
					phoneNumber = phone;
				} finally {
					if (c != null) {
						c.close();
					}
				}
				if (MoreIconsConstants.isEclair())
				{
					ContactsReflection cR = new ContactsReflection();
					// The contact_id from column 1 is appended to the people URI, e.g. id 42 gives
					// that URI ending in /42.
					personUri = ContentUris.withAppendedId(cR.getPeopleUri(), 
							contact_id);
				} else 
				{
					personUri = ContentUris.withAppendedId(
							Contacts.People.CONTENT_URI, contact_id);
				}
			} else {
				try {
					String[] projection =  MoreIconsConstants.isEclair() ? 
						new String[] {"_id", "display_name"} : 
							new String[] {"_id", "name"};
					c = context.getContentResolver().query(contactData, projection, null, null, null);
					c.moveToFirst();
					c.getLong(0);
					name = c.getString(1);
					// For a plain contact the given URI already names the person.
					personUri = contactData;
				} finally {
					if (c != null)
						c.close();
				}
			}
		} catch (Exception e) {
			
			// personUri is assigned last in both branches, so after any exception it stays null
			// and no icon is built; clearing activityName makes later loadContact calls return at
			// once.
			log.e("Error: There was a problem loading the person's contact information", e);
			icon = null;
			packageName = MoreIconsConstants.PACKAGE_ERROR;
			activityName = null;
		} 
		
		// got all of the data from the database
        if ((name != null) && (personUri != null)) {
        	log.i("successfully got a name " + name + " and a personUri " + personUri.toString());
        	BitmapDrawable bd = null;
        	// contact
			if (packageName.compareTo(MoreIconsConstants.PACKAGE_CONTACTS) == 0) {
				// Plain contacts pass -1 for both the type and the badge drawable.
				type = -1;
				bd = MoreIconsConstants.generatePhoneNumberIcon(context, 
						personUri, name, type, -1,
						label_mode);
			} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTDIAL) == 0) {
				bd = MoreIconsConstants.generatePhoneNumberIcon(context, 
						personUri, name, type, 
						R.drawable.sym_action_call_small,
						label_mode);
			} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTSMS) == 0) {
				bd = MoreIconsConstants.generatePhoneNumberIcon(context, 
						personUri, name, type,
						R.drawable.sym_action_chat_small,
						label_mode);
			} else if (packageName.compareTo(MoreIconsConstants.PACKAGE_DIRECTEMAIL) == 0) {
				bd = MoreIconsConstants.generatePhoneNumberIcon(context, 
						personUri, name, type,
						R.drawable.sym_action_email_small,
						label_mode);
			}
			// The title is set even when packageName matched no branch and the icon stays null.
			title = name;
			icon = bd;
			if (icon != null) {
				log.i("successfully loaded the persons contact photo (or stock photo)");
			} else {
				log.i("unable to load the persons contact photo or stock photo");
			}
		}
    }
    
	/**
	 * Sets the information for an Android activity app icon that 
	 * is included in the widget.
	 */
	public void setActivity(ComponentName className, int launchFlags) {
        // setFlags replaces any existing flags rather than adding to them.
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;

        final AppInfo that = (AppInfo) o;
        // Both objects need a title and an intent with a component, or this throws.
        return title.equals(that.title) &&
                intent.getComponent().getClassName().equals(
                        that.intent.getComponent().getClassName());
    }
    
    @Override
    public int hashCode() {
        int result;
        // Uses the same two fields as equals; a null title is allowed here but a null intent is
        // not.
        result = (title != null ? title.hashCode() : 0);
        final String name = intent.getComponent().getClassName();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
