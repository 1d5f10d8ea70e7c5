package com.fenvivel.moreiconswidget.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvivel.moreiconswidget.R;

import java.util.ArrayList;
import java.util.List;

public class ContactItemTextListAdapter extends BaseAdapter 
{ 
	
	private Context mContext; 
	private List<ContactItemText> mItems = new ArrayList<ContactItemText>(); 
	     
	public ContactItemTextListAdapter(Context context) { mContext = context; } 
	 
	public void addItem(ContactItemText it) { mItems.add(it); } 
	 
	/**
	 * Replaces the backing list with the given one instead of copying it, so later changes to that
	 * list show up here.
	 */
	public void setListItems(List<ContactItemText> lit) { mItems = lit; } 
	 
	public int getCount() { return mItems.size(); } 
	 
	public Object getItem(int position) { return mItems.get(position); } 
	 
	public long getItemId(int position) { return position; } 
	 
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
		
		// Rows with a phone or email use the two-line layout. Whole-contact rows, whose
		// phoneOrEmail is null, use one line.
		int item_type = ContactItemTextView.ONE_LINE;
		
		if(mItems.get(position).phoneOrEmail != null)
			item_type = ContactItemTextView.TWO_LINE;
		
		ContactItemTextView ctv; 
		// A recycled view keeps the layout it was built with, so one of the other layout is not
		// reused.
		boolean twoLineView = convertView != null && convertView.findViewById(R.id.phoneoremail) != null;
		if (convertView == null || twoLineView != (item_type == ContactItemTextView.TWO_LINE)) 
		{ 
			ctv = new ContactItemTextView(mContext, mItems.get(position), item_type); 
		} 
		else 
		{ // Reuse/Overwrite 
			// The icon is always set, so a null icon clears the previous row's picture. Phone
			// fields are overwritten only where the item has them.
			ctv = (ContactItemTextView) convertView; 
			ctv.setName(mItems.get(position).name);
			
			
			
			ctv.setIcon(mItems.get(position).icon); 
			
			if (item_type == ContactItemTextView.TWO_LINE)
			{
				if (mItems.get(position).phoneOrEmail != null)
					ctv.setPhoneOrEmail(mItems.get(position).phoneOrEmail);
			
				if (mItems.get(position).phoneType != null)
					ctv.setPhoneType(mItems.get(position).phoneType);
			}
		} 
		 
		return ctv; 
	} 
}
