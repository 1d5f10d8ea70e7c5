/*
 * One phone number or email address of a contact, keyed by its provider row id. Phone entries
 * carry a number and provider type code; email entries carry an address and TYPE_EMAIL.
 */
package com.fenvivel.moreiconswidget.contacts;

public class PhoneOrEmail
{
	private long phoneId;
	private String number;
	private int type;
	private String email;
	
	public static int TYPE_NONE = -500;
	public static int TYPE_EMAIL = -1000;
	
	public PhoneOrEmail(long id, String number, int type, String email)
	{
		this.phoneId = id;
		this.number = number;
		this.type = type;
		this.email = email;
	}

	public long getPhoneId() {
		return phoneId;
	}

	public String getNumber() {
		return number;
	}

	public int getType() {
		return type;
	}
	
	public String getEmail()
	{
		return email;
	}
}
