/*
 * Holds one contact as loadContacts builds it: id, display name, optional photo, and the phone and
 * email sets. Either set stays null when no entry was found. Contacts sort by name.
 */
package com.fenvivel.moreiconswidget.contacts;

import android.graphics.Bitmap;

import java.util.Set;

public class Contact implements Comparable<Contact>
{
	private long id;
	private String name;
	private Bitmap icon;
	private Set<PhoneOrEmail> phones;
	private Set<PhoneOrEmail> emails;
	
	public Contact(long id, String name, Bitmap icon, Set<PhoneOrEmail> phones, Set<PhoneOrEmail> emails)
	{
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.phones = phones;
		this.emails = emails;
	}
	
	/* 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Contact c) 
	{
		// Uses case-sensitive String order, so "adam" sorts after "Zoe". loadContacts skips rows
		// with a null name, so every contact has one here.
		return name.compareTo(c.name);
	}
	
	
	// Getters
	public Bitmap getIcon() {
		return icon;
	}
	
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Set<PhoneOrEmail> getPhones() {
		return phones;
	}

	public Set<PhoneOrEmail> getEmails() {
		return emails;
	}
}
