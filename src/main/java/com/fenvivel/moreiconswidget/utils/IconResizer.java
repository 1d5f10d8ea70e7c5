/*
 * Reads the application icon size once in the constructor. It then redraws any drawable onto a new
 * square bitmap of that size, so every result has the same pixel size whatever the source was.
 */
package com.fenvivel.moreiconswidget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws icons at the system's application icon size.
 */
public class IconResizer {

	private final Context mContext;
	private final int mIconSize;

	public IconResizer(Context context) {
		mContext = context;
		mIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
	}

	/**
	 * A copy of icon drawn into a square bitmap of the icon size, its aspect ratio kept and
	 * centred. Null stays null.
	 */
	public Drawable createIconThumbnail(Drawable icon) {
		if (icon == null) {
			return null;
		}
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		// Some drawables, such as plain colours, report no intrinsic size. These are treated as
		// square at the icon size and fill the whole bitmap.
		if (width <= 0 || height <= 0) {
			width = height = mIconSize;
		}
		// Example with an icon size of 48 and a 96×64 drawable: scale = min(0.5, 0.75) = 0.5. The
		// drawable is drawn at 48×32, at left 0 and top 8. Drawables smaller than the icon size
		// are scaled up the same way.
		float scale = Math.min((float) mIconSize / width, (float) mIconSize / height);
		int w = Math.max(1, Math.round(width * scale));
		int h = Math.max(1, Math.round(height * scale));
		Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int left = (mIconSize - w) / 2;
		int top = (mIconSize - h) / 2;
		// The drawable's own bounds are saved and put back after drawing, so wherever else it is
		// shown it keeps the bounds it had.
		Rect old = new Rect(icon.getBounds());
		icon.setBounds(left, top, left + w, top + h);
		icon.draw(canvas);
		icon.setBounds(old);
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}
}
