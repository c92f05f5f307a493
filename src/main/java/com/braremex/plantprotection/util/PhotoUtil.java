/*
 * Rounds a bitmap's corners by drawing a rounded-rectangle mask and then drawing the image through
 * it into a new ARGB bitmap.
 */
package com.braremex.plantprotection.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片圆角处理
 */
public class PhotoUtil {

	/** 返回带 pixels 像素圆角的图片副本; bitmap 为 null 时返回 null */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// pixels is used for both corner radii. 0 keeps square corners; half the shorter side
		// gives fully rounded ends.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps image pixels only inside the mask.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
