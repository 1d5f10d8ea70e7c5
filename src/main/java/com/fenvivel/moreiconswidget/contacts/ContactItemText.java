/*
 * One row of the contact picker: the id handed back when it is tapped, the icon, the name and, for
 * phone and email lists, a type label and the address. phoneOrEmail stays null for whole-contact
 * rows, which the adapter then shows as one line.
 */
package com.fenvivel.moreiconswidget.contacts;

import android.graphics.drawable.Drawable;

public class ContactItemText implements Comparable<ContactItemText>
{ 
	
	public Drawable icon = null;
	public String name = "";
	public String phoneType = "";
	public String phoneOrEmail = "";
	public long id = 0;

	public ContactItemText(long id, Drawable icon, String name, String phoneType, String phone) 
	{ 
		this.id = id;
	    this.icon = icon; 
	    this.name = name; 
	    this.phoneType = phoneType; 
	    this.phoneOrEmail = phone; 
	} 

	@Override
	public int compareTo(ContactItemText it) 
	{
		if(this == null)
			throw new IllegalArgumentException();
		
		// Items with the same name order by phoneOrEmail when both items have one; otherwise
		// names alone decide.
		if (phoneOrEmail != null && it.phoneOrEmail != null && name.compareTo(it.name)==0)
			return phoneOrEmail.compareTo(it.phoneOrEmail);
		else 
			return name.compareTo(it.name);	
	} 

	@Override
	public boolean equals(Object obj) 
	{
		if(this == obj)
			return true;
		if(obj == null || getClass() != obj.getClass())
			return false;
		
		ContactItemText item = (ContactItemText) obj;
		
		// Equality and hashCode look at the name only, so two numbers of one contact count as
		// equal even though compareTo orders them apart.
		return name.compareTo(item.name) == 0;
	}
	
	@Override
	public int hashCode() {
	    return name.hashCode();
	}

	@Override
	public String toString() 
	{
		return "["+id+" - "+name+" - "+phoneOrEmail+"]";
	}
}
