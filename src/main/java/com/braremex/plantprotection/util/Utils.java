/*
 * Formats money amounts and shrinks images, with no shared state.
 */
package com.braremex.plantprotection.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额格式化和图片压缩
 */
public class Utils {
	/** 压缩后图片的最长边(像素) */
	private static final int MAX_SIDE = 800;

	/** 金额保留两位小数(四舍五入), 不分组、与语言环境无关, 如 12.5 → "12.50" */
	public static String switchDouble(double value) {
		// valueOf goes through the double's shortest decimal text, so 2.675 becomes "2.68" rather
		// than "2.67", and HALF_UP rounds negatives away from zero.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 读取 path 处的图片, 缩小到最长边不超过 800 像素, 返回编码后的字节(PNG 仍为 PNG, 其余为 JPEG);
	 * 读不出图片时返回空数组
	 */
	public static byte[] decodeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size stays a power of two. For a 3000x2000 photo the longest side goes 3000,
		// 1500, then 750, so the loop stops at sampleSize 4.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		boolean png = "image/png".equals(options.outMimeType);
		// A fresh Options clears inJustDecodeBounds, so the second pass returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 80 only affects JPEG; PNG output is lossless.
		bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
