/*
 * Lets the user pick a contact, phone number or email address and returns its content URI to the
 * caller. onCreate reads the list kind from the launch extras and starts DialogTask. Its progress
 * dialog shows on the UI thread, loadContacts fills contactsList in the background, and setupList
 * turns the contacts into adapter rows back on the UI thread. The fields type, contactsList, itla
 * and progressDialog are shared along that path, so setupList must follow loadContacts and
 * onItemClick must follow setupList. A tap puts the row's URI on the launch intent and finishes
 * with RESULT_OK.
 */
package com.fenvivel.moreiconswidget.contacts;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.fenvivel.moreiconswidget.R;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;
import com.fenvivel.moreiconswidget.utils.ContactsReflection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactListActivity extends ListActivity implements OnItemClickListener { 

	public final static AndLogger log = new AndLogger("MIW - ContactListActivity").setLoggingEnabled(false);

	private List<Contact> contactsList;
	private ContactItemTextListAdapter itla;
	private ProgressDialog progressDialog;
	
	/**
	 * Static, so the placeholder loads once and is shared by every instance; contacts without a
	 * photo get it in setupList.
	 */
	private static Drawable stockContactIcon = null;
	
	Window window;

	public final static int MENU_RETURN_ID = Menu.FIRST;
	
	/**
	 * List kind read from the launch extras; it stays 0 when the extra is missing, and
	 * loadContacts, setupList and onItemClick all branch on it.
	 */
	private int type = 0;

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		log.i("# in onCreate");
		
		Intent launchIntent = getIntent();
		
		Bundle bundle = launchIntent.getExtras();
		
		if (bundle != null)
		{
			type = bundle.getInt(MoreIconsConstants.CONTACT_TYPE); 
			
			log.i("type is "+type);
			// finish() only marks the activity to close; the rest of onCreate still runs, so the
			// load below still starts.
			if (type == 0)
				finish();
		} else
			finish();
		
		

		// Must come before getListView below, because ListActivity installs its content view on
		// first access and window features cannot be requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (stockContactIcon == null)
			stockContactIcon = getResources().getDrawable(R.drawable.blank_contact);
		
		getListView().setOnItemClickListener(this);
		
		DialogTask dt = new DialogTask();
		dt.execute("Contacts");
	}

	/**
	 * Sorts contacts by name, then adds one row per contact for whole-contact lists, or one row
	 * per phone or email otherwise; rows of one contact follow HashSet order. For example, Ann
	 * with a home and a mobile number gives two rows named Ann, labelled Home: and Mobile:. A
	 * fresh adapter replaces any earlier one.
	 */
	public void setupList()
	{
		log.i("# in setupList");
		itla = new ContactItemTextListAdapter(this);
		
		if (contactsList != null)
		{
			Collections.sort(contactsList);
			
			log.i("There are "+contactsList.size()+" contacts");
			
			for(Contact c: contactsList)
			{
				if (c == null)
				{
					log.e("Contact c is null");
					continue;
				}
				
				Drawable drawable = null;
				
					
					if (c.getIcon() == null)
						drawable = stockContactIcon;
					else
						drawable = new BitmapDrawable(c.getIcon());
				
				
				// Reached only if the placeholder resource came back null; such contacts get no
				// row.
				if (drawable == null)
				{
					log.e("Contact c icon is null");
					continue;
				}
				
				
					// 1 = whole contacts, 2 = phone numbers, 3 = e-mail addresses
					if(type == MoreIconsConstants.TYPE_CONTACT)
					{
						if(c.getName() == null)
						{
							log.e("Error: c.getName is null");
							continue;
						}
						
						ContactItemText cit = new ContactItemText(c.getId(), drawable, c.getName(), null, null);
						itla.addItem(cit);
					} else
					if(type == MoreIconsConstants.TYPE_PHONE)
					{
						if(c.getPhones() == null)
						{
							log.e("Error: c.getPhones is null");
							continue;
						}
						
						for(PhoneOrEmail pe: c.getPhones())
						{
							
							if (pe == null || c.getName() == null || pe.getNumber() == null)
							{
								log.e("Error: phone, c.getName or phone.getNumber is null");
								continue;
							}
							
							// This local shadows the field type inside the loop. The switch reads
							// the phone's provider type code, and any code other than home, mobile
							// or work keeps Other:.
							String type = "Other:";
							
							switch(pe.getType()){
							
							case Contacts.PhonesColumns.TYPE_HOME:
								type = "Home:";
								break;
							case Contacts.PhonesColumns.TYPE_MOBILE:
								type = "Mobile:";
								break;
							case Contacts.PhonesColumns.TYPE_WORK:
								type = "Work:";
								break;
							default:
								break;
								
							}
							
							// The row id is the phone's own row id, which onItemClick appends to
							// the phones URI.
							ContactItemText cit = new ContactItemText(pe.getPhoneId(), drawable, c.getName(), type, pe.getNumber());
							itla.addItem(cit);
						}
					} else
					if (type == MoreIconsConstants.TYPE_EMAIL)
					{
						
						if(c.getEmails() == null)
						{
							log.e("Error: c.getEmails is null");
							continue;
						}
						
						for(PhoneOrEmail email: c.getEmails())
						{
							if(email == null || c.getName() == null || email.getEmail() == null)
							{
								log.e("Error: email or c.getName or email.getEmail is null");
								continue;
							}
								
							ContactItemText cit = new ContactItemText(email.getPhoneId(), drawable, c.getName(), "Email:", email.getEmail());
							itla.addItem(cit);
						}
					}
				
			}

			if(itla == null)
			{
				log.e("Error: itla is null");
				return;
			}
				
			setListAdapter(itla);
		} else
			log.e("Error: contactsList is null");
	}

	/**
	 * Runs on DialogTask's background thread. It replaces contactsList, walks every person row and
	 * fetches phones or emails only for the matching list kind. It keeps contacts as the comment
	 * further down describes, each with its photo. Errors are logged, not thrown.
	 */
	public void loadContacts()
	{
		
		log.i("# in loadContacts");
		
		ContactsReflection cr = new ContactsReflection();
		
		// Assigned before any early return, so onPostExecute finds a list, possibly empty, and
		// shows an empty adapter.
		contactsList = new ArrayList<Contact>();
		
		Uri uri = cr.getPeopleUri();

		if(uri == null)
		{
			log.e("uri is null");
			return;
		}

		String[] projection = cr.getPeopleQuery();

		Cursor contacts = getContentResolver().query(uri, projection, null, null, null);

		if (contacts == null)
		{
			log.e("Error cursor is null");
			return;
		}

		try
		{
			int cursorSize = contacts.getCount();
			
			// progressDialog is created in onPreExecute, which runs before this background step.
			if (progressDialog != null)
				progressDialog.setMax(cursorSize);
			
			while (contacts.moveToNext()) 
			{
				
				int currentPosition = contacts.getPosition();
				
				// Progress moves in steps of ten: with 25 rows the bar shows 0, 10 and 20 before
				// the dialog closes.
				if((currentPosition % 10) == 0 && progressDialog != null)
							progressDialog.setProgress(currentPosition);
				
				Set<PhoneOrEmail> phones = null;
				Set<PhoneOrEmail> emails = null;
				
				// columns: 0 = id, 1 = display name, 2 = has phone number
				long contact_id = contacts.getLong(0);
				
				String name = contacts.getString(1);
				
				String hasPhoneString = contacts.getString(2);
				boolean hasPhone = false;
				
				if(name == null)
					continue;
				
				// The has-phone column is read as text; only exactly "1" counts as true.
				if(hasPhoneString != null && hasPhoneString.compareTo("1") == 0)
					hasPhone = true;
				
				if(type == MoreIconsConstants.TYPE_PHONE && hasPhone == true)
				{
					// Get Phone Numbers
				
					Uri phonesUri = cr.getPhonesUri();
					String[] phoneProjection = cr.getPhoneQuery();
	
					String where = "contact_id = " + contact_id;
	
					Cursor phonesCursor = getContentResolver().query(phonesUri, phoneProjection, where, null, null);
	
					if(phonesCursor == null)
					{
						log.e("Error: phones is null");
					}
					else
					{
						try
						{
							// columns: 0 = id, 1 = number, 2 = type
							while(phonesCursor.moveToNext())
							{
								long id = phonesCursor.getLong(0);
								String number = phonesCursor.getString(1);
								int phoneType = phonesCursor.getInt(2);
								
								if (number == null)
									continue;
								
								// The set is created on the first non-null number, so a contact
								// whose numbers are all null keeps phones null and setupList skips
								// it.
								if (phones == null) 
								phones = new HashSet<PhoneOrEmail>();	
									phones.add(new PhoneOrEmail(id, number, phoneType, null)); 
							}
							
							phonesCursor.close();
							
						}catch (Exception e)
						{
							log.e("Error: problem with phones cursor in loadContacts"); 
						}
					}
				}
				// Unlike phones, emails are queried for every named contact, whatever its
				// has-phone flag.
				if (type == MoreIconsConstants.TYPE_EMAIL)
				{
					Uri emailUri = cr.getEmailUri();
					String[] emailProjection = cr.getEmailQuery();

					String where = "contact_id = " + contact_id;

					Cursor emailsCursor = getContentResolver().query(emailUri, emailProjection, where, null, null);

					if(emailsCursor == null)
					{
						log.e("Error: emails cursor is null");
					}
					else
					{
						try
						{
							// columns: 0 = id, 1 = address
							while(emailsCursor.moveToNext())
							{
								long id = emailsCursor.getLong(0);
								String email = emailsCursor.getString(1);
								
								if (email == null)
									continue;
								
								if (emails == null) 
									emails = new HashSet<PhoneOrEmail>();	
								emails.add(new PhoneOrEmail(id, null, PhoneOrEmail.TYPE_EMAIL, email)); 
							}
							
							emailsCursor.close();
						}catch (Exception e)
						{
							log.e("Error: problem with emails cursor in loadContacts"); 
						}
					}
				}
				
				// Every contact is kept for type 1, and contacts flagged with a phone for every
				// type. For types 2 and 3, setupList later skips those whose phones or emails are
				// null.
				if (type == MoreIconsConstants.TYPE_CONTACT || hasPhone || phones != null || emails != null)
				{
					// The photo is looked up by the people URI with this contact's id appended;
					// setupList swaps a null result for the placeholder.
					Uri contactsUri = ContentUris.withAppendedId(new ContactsReflection().getPeopleUri(), contact_id);
					Bitmap icon = new ContactsReflection().loadContactsPhoto(this, contactsUri);
					Contact c = new Contact(contact_id, name, icon, phones, emails);
					contactsList.add(c);
				}
			}
		} catch (Exception e) 
		{
			// An exception ends the walk; contacts gathered so far stay in the list.
			log.e("Error: problem in loadContacts cursor block", e);
		} finally
		{
			contacts.close();
		}
	}

	/**
	 * Builds the result from the tapped row's id: a people, phones or email URI for kinds 1, 2 and
	 * 3. The id must therefore be a row id of that same table. For any other kind the data is
	 * null.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Uri uri = null;
		
		log.i("# in onItemClick");
		
		if (itla == null || itla.getItem(position) == null)
		{
			log.e("Error: itla or itla.position is null");
			return;
		}
		
		ContactItemText it = ((ContactItemText) itla.getItem(position));
		
		if(it == null)
		{
			log.e("Error; ContactItemText it is null");
			return;
		}
		
		if (type == MoreIconsConstants.TYPE_CONTACT)
			uri = ContentUris.withAppendedId(new ContactsReflection().getPeopleUri(), it.id);
		else if (type == MoreIconsConstants.TYPE_PHONE)
			uri = ContentUris.withAppendedId(new ContactsReflection().getPhonesUri(), it.id);
		else if (type == MoreIconsConstants.TYPE_EMAIL)
			uri = ContentUris.withAppendedId(new ContactsReflection().getEmailUri(), it.id);
		
		// getIntent returns the activity's stored intent, so the data set here is what setResult
		// sends back below.
		Intent returnIntent = getIntent();
		
		returnIntent.setData(uri);
		
		setResult(RESULT_OK, getIntent());
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	     boolean result = super.onCreateOptionsMenu(menu);

	     menu.add(0, MENU_RETURN_ID, 0, R.string.menu_back)
	     .setIcon(R.drawable.ic_menu_revert);

	     return result;
	}
	
//	 attach actions to menu items. 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	     switch (item.getItemId()) 
	     {
	     	// Finishing without setResult returns RESULT_CANCELED to the caller.
	     	case MENU_RETURN_ID:
	     		finish();
	    	 	return true;
	     }

	     return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs the load off the UI thread while a non-cancelable progress dialog covers the screen.
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground.
	 */
	private class DialogTask extends AsyncTask<String, Void, Void>
	{
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() 
		{
			log.i("loading progress dialog");
			progressDialog = new ProgressDialog(ContactListActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading contacts list...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(String... params) 
		{
			log.i("starting loadContacts");
			long t1 = System.currentTimeMillis();
			
			loadContacts();
			
			long t2 = System.currentTimeMillis();
			
			log.i("TIME: "+(t2 - t1));
			return null;
		}
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			if(contactsList != null)
				setupList();
			
			if(progressDialog != null)
				progressDialog.dismiss();
		}
	}
}
