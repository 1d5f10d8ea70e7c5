package com.fenvivel.moreiconswidget.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.fenvivel.moreiconswidget.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialog with a color swatch, optional preset colors and save/cancel buttons; only save passes a
 * color to the listener.
 */
public class ColorPickerDialog extends Dialog implements android.view.View.OnClickListener
{
	/**
	 * The callback interface used to indicate the user is done choosing
	 * a color (they clicked on the save button).
	 */
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	/**
	 * Insertion order is kept, so presets are set up in the order listed. Every key must exist in
	 * color_picker_layout and must also be a case in onClick.
	 */
	private static final Map<Integer, Integer> presetValues = new LinkedHashMap<Integer, Integer>();
	static
	{
		// fill in preset colors map and convert colors to their hex integer values
		presetValues.put(R.id.preset_color_2, 	Color.rgb(0xFF, 0x00, 0x00));
		presetValues.put(R.id.preset_color_4, 	Color.rgb(0x00, 0x00, 0xFF));
		presetValues.put(R.id.preset_color_5, 	Color.rgb(0xFF, 0x8C, 0x00));
		presetValues.put(R.id.preset_color_6, 	Color.rgb(0xFF, 0xFF, 0x00));
		presetValues.put(R.id.preset_color_10, 	Color.rgb(0x22, 0x8B, 0x22));
	}

	// fields
	private String title = "Choose A Color";
	private OnColorChangedListener	listener	= null;
	private int initialColor 					= Color.RED;

	// view fields
	private ImageView colorView 	= null;
	private Button save 			= null;
	private Button cancel 			= null;
	private boolean showPresets		= false;

	// current selected color
	private int color 				= initialColor;

	/**
	 * With this constructor the title stays "Choose A Color".
	 */
	public ColorPickerDialog(Context context,
							OnColorChangedListener listener,
							int initialColor,
							boolean showPresets)
	{
		super(context);
		this.listener 		= listener;
		this.initialColor 	= initialColor;
		this.color 			= initialColor;
		this.showPresets 	= showPresets;
	}

	public ColorPickerDialog(Context context,
							OnColorChangedListener listener,
							int initialColor,
							boolean showPresets,
							String title)
	{
		super(context);
		this.listener 		= listener;
		this.initialColor 	= initialColor;
		this.color 			= initialColor;
		this.showPresets 	= showPresets;
		this.title			= title;
	}


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set title
        setTitle(this.title);

        // Views must be looked up after setContentView; before it findViewById finds nothing.
        setContentView(R.layout.color_picker_layout);

        // set current color
        colorView = (ImageView)findViewById(R.id.color_box);
        System.out.println("HERE: " + initialColor);
        setColorView(colorView,initialColor);

        // get buttons
        save 	= (Button)findViewById(R.id.color_save);
        cancel 	= (Button)findViewById(R.id.color_cancel);

		// add clickable listeners to the buttons
        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // determine if presets need to be shown
        TableLayout presets = (TableLayout)findViewById(R.id.presets_table);

        // Hidden presets get no click listener, so onClick then sees only save and cancel.
        if (showPresets)
        {
        	// enable the table
        	presets.setVisibility(View.VISIBLE);

        	// set presets
        	for (Map.Entry<Integer, Integer> entry: presetValues.entrySet())
        	{
        		// An id missing from the layout gives null here, and the setOnClickListener call
        		// below then throws.
        		ImageView preset = (ImageView)findViewById(entry.getKey());
        		setColorPresetView(preset, entry.getValue());
        		preset.setOnClickListener(this);
        	}
        }
        // disable the table
        else
        {
        	presets.setVisibility(View.GONE);
        }
    }

    /**
     * Set the background of the imageView to the specified color.
     * This only changes the background not the src image of the imageView
     * argument. This acts as sort of a 'picture frame' for the color.
     * If you need to change the src of the imageView then use
     * ImageView.setImageDrawable() instead.
     *
     * @param imageView
     * @param color
     */
	private void setColorView(ImageView imageView, int color)
	{
		// Main swatch: opaque white 2px border and 8px corners.
		setColorView(imageView, color, Color.WHITE, 2, 8);
	}

	private void setColorPresetView(ImageView imageView, int color)
	{
		// Preset thumbnails get a thinner, translucent white border (alpha 0x55 of 0xFF) and 4px
		// corners so they read as smaller than the main swatch.
		setColorView(imageView, color, Color.argb(0x55, 0xFF, 0xFF, 0xFF), 1, 4);
	}

    /**
     * Create a GradientDrawable with the specified color and apply it to
	 * the specified imageView. If an image was already in this imageView
	 * it will be completely replaced with a GradientDrawable. If you want to
	 * apply a drawable to the imageView's src then use ImageView.setImageDrawable()
	 * instead.
     *
     * @param imageView
     * @param color
     * @param strokeColor
     * @param strokeSize
     * @param radius
     */
    private void setColorView(ImageView imageView, 	int color,
											      	int strokeColor,
											      	int strokeSize,
											      	int radius)
	{
		// Create gradient drawable
	    GradientDrawable drawable = new GradientDrawable();
	    drawable.setColor(color);
	    drawable.setCornerRadius(radius);
	    drawable.setStroke(strokeSize, strokeColor);

	    // set drawable to the current view's background
	    imageView.setBackgroundDrawable(drawable);
	}

	/**
	 * This method is called when a color button has been pressed.
	 */
	@Override
	public void onClick(View clicked)
	{
		// determine which button was pressed
		switch(clicked.getId())
		{
			case R.id.color_cancel:
			{
				// Cancel closes the dialog without calling the listener.
				dismiss();
				break;
			}
			case R.id.color_save:
			{
				// Save is the only path that reports a color; a null listener just closes the
				// dialog.
				if (listener != null) listener.colorChanged(this.color);
				dismiss();
				break;
			}
			case R.id.preset_color_2:
			case R.id.preset_color_4:
			case R.id.preset_color_5:
			case R.id.preset_color_6:
			case R.id.preset_color_10:
			{
				// This unboxing relies on every case id being a key in presetValues; a case
				// without an entry throws NullPointerException.
				int color = presetValues.get(clicked.getId());
				setColorView(colorView, color);
				// Picking a preset only updates the swatch and the pending color; nothing is
				// reported until save.
				this.color = color;
				break;
			}
		}
	}
}
