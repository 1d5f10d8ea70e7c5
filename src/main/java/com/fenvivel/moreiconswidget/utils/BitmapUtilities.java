/*
 * Shrinks bitmaps that are larger than the platform's application icon size, and leaves smaller
 * ones untouched.
 */
package com.fenvivel.moreiconswidget.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap helpers for shortcut icons.
 */
public class BitmapUtilities {

	/**
	 * Scales bitmap down to fit the system's application icon size, keeping its aspect ratio. A
	 * bitmap that already fits is returned as it is.
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= size && height <= size) {
			return bitmap;
		}
		// The smaller ratio wins, so both sides fit. For example, with a size of 48 and a 200×100
		// bitmap, scale = min(0.24, 0.48) = 0.24, which gives 48×24. Math.max keeps a very thin
		// image from rounding down to zero.
		float scale = Math.min((float) size / width, (float) size / height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}
}
