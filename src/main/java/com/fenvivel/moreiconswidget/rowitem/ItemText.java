/*
 * Holds one row's folder, file name, title and date. Sorting uses the date alone, equality needs
 * all four fields to match, and the hash uses only the file name, so equal items always hash
 * alike.
 */
package com.fenvivel.moreiconswidget.rowitem;

public class ItemText implements Comparable<ItemText> {
	
	public String folder = null;
	public String filename = null;
	public String title = "";
	public String date = "";
	
	public ItemText(String folder, String filename, String title, String date) {
		this.folder = folder;
		this.filename = filename;
		this.title = title;
		this.date = date;		
	}
	
	@Override
	public int compareTo(ItemText another) {
		if (this == null)
			throw new IllegalArgumentException();
		return this.date.compareTo(another.date);
	}
	
	@Override
	public boolean equals(Object o) {
		 if (this == o) return true;
		 if (o == null || getClass() != o.getClass()) return false;
		 
		 ItemText that = (ItemText) o;
		 
		 return 0 == this.title.compareTo(that.title) && 
				 	0 == this.date.compareTo(that.date) &&
				 	0 == this.filename.compareTo(that.filename) &&
				 	0 == this.folder.compareTo(that.folder);
	}
	
	@Override
	public int hashCode() {
		return this.filename.hashCode();
	}
	
	@Override
	public String toString() {
		return "[" + this.date + " - " + this.title + "] " + this.folder+"/"+this.filename;
	}

}
