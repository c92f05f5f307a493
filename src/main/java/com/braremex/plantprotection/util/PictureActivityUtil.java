/*
 * Saves the bitmap returned in an activity result as a JPEG in the plant folder on external
 * storage.
 */
package com.braremex.plantprotection.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 保存裁剪结果
 */
public class PictureActivityUtil {

	/**
	 * 把裁剪界面返回的图片(extra "data")存到 <SD卡>/plant/ 下, 返回文件路径; 没有图片或保存失败时返回 null
	 */
	public static String getCropPath(Intent data) {
		Bitmap bitmap = data.getParcelableExtra("data");
		if (bitmap == null) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory() + "/plant/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The millisecond timestamp gives each crop its own file name.
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG quality 90 on a 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
