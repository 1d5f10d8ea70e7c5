/*
 * Holds one browser bookmark: its decoded icon, the raw icon bytes, its title and its url. equals
 * needs both title and url to match, while hashCode uses url alone, which stays consistent since
 * equal items share a url. compareTo orders by url only, so two items with the same url but
 * different titles compare as 0.
 */
package com.fenvivel.moreiconswidget.bookmarklist;

import android.graphics.drawable.Drawable;

public class BookmarkItemText implements Comparable<BookmarkItemText> {

	public Drawable icon = null;
	public String title = "";
	public String url = "";
	/**
	 * Raw favicon bytes, kept so they can be returned to a caller as read; null when the bookmark
	 * had none.
	 */
	public byte[] iconByte = null;

	public BookmarkItemText(Drawable icon, byte[] iconByte, String title, String url) {
		this.icon  = icon;
		this.iconByte = iconByte;
		this.title  = title;
		this.url  = url;
	}

	public int compareTo(BookmarkItemText o) {
		if(this != null) 
			return this.url.compareTo(o.url);
		else 
			throw new IllegalArgumentException();
	}
	
	@Override
	public boolean equals(Object aThat) {
		//check for reference equality
		if ( this == aThat ) return true;
		//check for null
		if ( aThat == null ) return false;
		//type check and cast
		if ( getClass() != aThat.getClass() ) return false;
		
		final BookmarkItemText that = (BookmarkItemText)aThat;

		//compare relevant fields
		return title.compareTo(that.title) == 0 && url.compareTo(that.url) == 0;
	}

	@Override
	public int hashCode() {
		return this.url.hashCode();
	}

	@Override
	public String toString() {
		return "[" + title + " - " + url + "]";
	}
	
}
