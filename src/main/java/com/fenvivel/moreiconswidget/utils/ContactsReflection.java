/*
 * Looks up Android's ContactsContract classes by name at runtime through reflection. It reads
 * their CONTENT_URI and column-name constants, and calls their photo-stream method, without
 * compiling against those classes. Each public getter passes a type constant and a class name to
 * the private getUri or getQuery. loadContactsPhoto uses the people class directly. Failures are
 * logged and turn into null results or arrays with null entries. The only state is the three
 * class-name strings, so calls can come in any order.
 */
package com.fenvivel.moreiconswidget.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenvivel.moreiconswidget.global.AndLogger;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ContactsReflection {

	public static final int PEOPLE = 1;
	public static final int PHONES = 2;
	public static final int EMAIL = 3;

	private String peopleUri = "android.provider.ContactsContract$Contacts";
	private String phonesUri = "android.provider.ContactsContract$CommonDataKinds$Phone";
	private String emailUri = "android.provider.ContactsContract$CommonDataKinds$Email";

	public static final AndLogger log = new AndLogger("MIW - ContactsReflection").setLoggingEnabled(false);

	public String[] getPeopleQuery() {
		log.i("# in getPeopleQuery");
		return getQuery(PEOPLE, peopleUri);
	}

	public String[] getPhoneQuery() {
		log.i("# in getPhoneQuery");
		return getQuery(PHONES, phonesUri);
	}

	public String[] getEmailQuery() {
		log.i("# in getEmailQuery");
		return getQuery(EMAIL, emailUri);
	}

	public Uri getPeopleUri() {
		log.i("# in getPeopleUri");
		return getUri(PEOPLE, peopleUri);
	}

	public Uri getPhonesUri() {
		log.i("# in getPhonesUri");
		return getUri(PHONES, phonesUri);
	}

	public Uri getEmailUri() {
		log.i("# in getEmailUri");
		return getUri(EMAIL, emailUri);
	}

	/**
	 * Reads the public static CONTENT_URI field of the named class. The argument to field.get is
	 * ignored for a static field. Any exception, such as ClassNotFoundException or
	 * NoSuchFieldException, is caught and logged, and null is returned.
	 */
	private Uri getUri(int type, String className) {
		log.i("# in getUri");
		Uri uri = null;
		try {
			Class<?> contactsClass = Class.forName(className);
			if (contactsClass == null) {
				log.e("contacts class is null");
				return uri;
			}

			Field field = contactsClass.getField("CONTENT_URI");
			if (field == null) {
				log.e("CONTENT_URI was not found");
				return uri;
			}

			Object objectURI = field.get(contactsClass);
			uri = (Uri) objectURI;

			log.i("CONTENT_URI is: " + uri.toString());

			if (uri == null) {
				log.e("URI is null");
			}

		} catch (Exception e) {
			log.e("Error: There was a problem loading the ContactsContract", e);
		}

		return uri;
	}

	/**
	 * Builds a projection for a contacts query from the constant names chosen by type: three for
	 * PEOPLE and PHONES, two for EMAIL. Any other type returns null.
	 */
	private String[] getQuery(int type, String className) {
		log.i("# in getQuery");
		String[] query = null;
		String[] lookup = null;

		// set lookup to the field names for the requested type
		if (type == PEOPLE) {
			lookup = new String[3];
			lookup[0] = "_ID";
			lookup[1] = "DISPLAY_NAME";
			lookup[2] = "HAS_PHONE_NUMBER";
		} else if (type == PHONES) {
			lookup = new String[3];
			lookup[0] = "_ID";
			lookup[1] = "NUMBER";
			lookup[2] = "TYPE";
		} else if (type == EMAIL) {
			lookup = new String[2];
			lookup[0] = "_ID";
			lookup[1] = "DATA";
		}

		if (lookup != null) {
			// The array is allocated before any reflection, so a failure still returns an array of
			// the expected length. Because getField throws rather than returning null, a missing
			// name ends the loop: if "TYPE" is absent for PHONES the result is {id, number, null}.
			query = new String[lookup.length];
			try {
				Class<?> contactsClass = Class.forName(className);
				if (contactsClass == null) {
					log.e("contacts class is null");
					return query;
				}

				Field f;
				for (int i = 0; i < lookup.length; i++) {
					f = contactsClass.getField(lookup[i]);
					if (f == null) {
						log.e("Field " + lookup[i] + " was not found");
						continue;
					}

					Object objectString = f.get(contactsClass);
					String value = (String) objectString;

					if (value == null) {
						log.e("Field value is null");
						continue;
					}

					query[i] = value;
				}

			} catch (Exception e) {
				log.e("Error: There was a problem loading the ContactsContract", e);
			}
		}

		return query;
	}

	/**
	 * Calls the static openContactPhotoInputStream(ContentResolver, Uri) of the Contacts class and
	 * decodes the stream into a Bitmap. It returns null when there is no stream or the class or
	 * method can't be found.
	 */
	public Bitmap loadContactsPhoto(Context context, Uri uri) {
		log.i("# in loadContactsPhoto");
		Bitmap contactsPhoto = null;
		try {
			Class<?> contactsClass = Class.forName(peopleUri);
			if (contactsClass == null) {
				log.e("contacts class is null");
				return null;
			}

			Class<?>[] parTypes = { ContentResolver.class, Uri.class };
			Method loadPhoto = contactsClass.getMethod("openContactPhotoInputStream", parTypes);
			if (loadPhoto == null) {
				log.e("method openContactPhotoInputStream is null");
				return null;
			}

			Object photoArgs[] = { context.getContentResolver(), uri };
			Object objectIS = loadPhoto.invoke(contactsClass, photoArgs);
			if (objectIS == null) {
				log.e("input stream is null");
				return null;
			}

			InputStream is = (InputStream) objectIS;
			contactsPhoto = BitmapFactory.decodeStream(is);
			// The stream is closed right after decoding. If decodeStream returned null, the size
			// check below throws, the catch logs it, and null is returned.
			is.close();
			// Scales only when both sides exceed 96, and then to exactly 96x96 without keeping the
			// aspect ratio. A 200x150 photo becomes 96x96, while 120x80 is returned unchanged.
			if (contactsPhoto.getHeight() > 96 && contactsPhoto.getWidth() > 96) {
				Bitmap scaledPhoto = Bitmap.createScaledBitmap(contactsPhoto, 96, 96, true);
				contactsPhoto = scaledPhoto;
			}

		} catch (Exception e) {
			log.e("Error: There was a problem loading the ContactsContract", e);
		}
		return contactsPhoto;
	}

}
