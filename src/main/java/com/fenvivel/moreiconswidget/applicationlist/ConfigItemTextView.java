/*
 * Builds one list row in a horizontal LinearLayout: an icon on the left, then the app label. The
 * constructor fills both views from a ConfigItemText and registers them on it.
 */
package com.fenvivel.moreiconswidget.applicationlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

//for config activity
public class ConfigItemTextView extends LinearLayout {

	
	private TextView mText;
	private ImageView mIcon;
	
	public ConfigItemTextView(Context context, ConfigItemText configItemText) {
		super(context);
		this.setOrientation(HORIZONTAL);
        this.setPadding(5,10,5,10);
        mIcon = new ImageView(context);
        mIcon.setAdjustViewBounds(true);
        // Both limits are in pixels and only apply because adjustViewBounds is on; FIT_XY then
        // stretches the drawable to fill the bounds.
        mIcon.setMaxHeight(48);
        mIcon.setMaxWidth(48);
        mIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        mIcon.setImageDrawable(configItemText.getIcon());
        mIcon.setPadding(0, 2, 5, 0);
        addView(mIcon,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mText = new TextView(context);
        mText.setText(configItemText.getText());
        addView(mText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Hands the views back so that ConfigItemText.setText and setIcon can redraw this row
        // directly.
        configItemText.setIconImageView(mIcon);
        configItemText.setNameTextView(mText);
	}
    /**
     * @param words the words to set
     */
    public void setText(String words) {
        // Changes only what is shown, not the label stored in the ConfigItemText.
        mText.setText(words);
    }
    /**
     * @param icon the icon to set
     */
    public void setIcon(Drawable icon) {
        // Changes only the shown image, not the icon stored in the ConfigItemText.
        mIcon.setImageDrawable(icon);
    }

}
