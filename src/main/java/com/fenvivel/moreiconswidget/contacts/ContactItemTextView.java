/*
 * A list row for a ContactItemText. The constructor inflates a one-line or two-line layout, binds
 * its image and text views and fills them from the item. The setters let the adapter refill a
 * recycled row without inflating again.
 */
package com.fenvivel.moreiconswidget.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivel.moreiconswidget.R;

public class ContactItemTextView extends LinearLayout 
{ 
	/**
	 * ONE_LINE binds only the icon and name. TWO_LINE also binds the type label and the phone or
	 * email view, which the setters for those two fields need.
	 */
	public final static int ONE_LINE = 1;
	public final static int TWO_LINE = 2;
	
	private ImageView icon; 
	private TextView name; 
	private TextView phoneType;
	private TextView phoneOrEmail;
	 
	public ContactItemTextView(Context context, ContactItemText it, int type) 
	{ 
		super(context); 
		
		View view = null;
		
		LayoutInflater li = LayoutInflater.from(context);
		
		switch(type)
		{
			case ONE_LINE:
				view = (View) li.inflate(R.layout.contact_list_layout1, this, false); 
				break;
			case TWO_LINE:
				view = (View) li.inflate(R.layout.contact_list_layout2, this, false); 
				break;
			default:
				// Any other type returns before any view is bound or added, leaving an empty row.
				return;
		}
		 
		icon = (ImageView) view.findViewById(R.id.icon); 
		name = (TextView) view.findViewById(R.id.name); 
		
		if (type == TWO_LINE)
		{
			phoneOrEmail = (TextView) view.findViewById(R.id.phoneoremail); 
			if (it.phoneOrEmail != null)
				phoneOrEmail.setText(it.phoneOrEmail);
			
			phoneType = (TextView) view.findViewById(R.id.type);
			if (it.phoneType != null)
				phoneType.setText(String.valueOf(it.phoneType));
		}
		
		 
		// A null icon or name leaves whatever the layout itself shows.
		if (it.icon != null) 
			icon.setImageDrawable(it.icon); 

		if (it.name != null)
			name.setText(it.name); 
		 
		// The layout was inflated with attachToRoot false, so adding it here makes it this view's
		// only child.
		addView(view); 
	} 

	public void setIcon(Drawable icon) { this.icon.setImageDrawable(icon); } 
	 
	public void setName(String name) { this.name.setText(name); }
	 
	public void setPhoneType(String phoneType) { this.phoneType.setText(phoneType); 
	}
	
	public void setPhoneOrEmail(String phoneOrEmail) { this.phoneOrEmail.setText(phoneOrEmail); }
}
