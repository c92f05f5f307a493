/*
 * Holds the current wallpaper position and decodes wallpapers from assets on demand. Decoded
 * bitmaps are kept in a map of soft references keyed by file name, so repeat requests reuse a
 * bitmap until it is cleared.
 */
package com.braremex.plantprotection.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braremex.plantprotection.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 整个应用程序对象: 保存个人中心当前的壁纸
 */
public class KXApplication extends Application {
	/**
	 * 当前壁纸的位置
	 */
	public int mWallpagerPosition = 0;
	/**
	 * 用来保存壁纸的软引用
	 */
	private HashMap<String, SoftReference<Bitmap>> mWallpagersCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * 取得assets/wallpaper下第position张壁纸, 失败时用默认壁纸
	 */
	public Bitmap getTitleWallpager(int position) {
		try {
			// The folder is listed on every call. A position outside the list throws, and the
			// catch returns the default picture.
			String wallpagerName = getAssets().list("wallpaper")[position];
			SoftReference<Bitmap> softReference = mWallpagersCache.get(wallpagerName);
			// A missing entry or a cleared soft reference both lead to a fresh decode, which then
			// replaces the cached reference.
			Bitmap bitmap = softReference == null ? null : softReference.get();
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeStream(getAssets().open("wallpaper/" + wallpagerName));
				mWallpagersCache.put(wallpagerName, new SoftReference<Bitmap>(bitmap));
			}
			return bitmap;
		} catch (Exception e) {
			// Any failure, including an unreadable asset, falls back to the bundled person_bj
			// picture, which is not cached.
			return BitmapFactory.decodeResource(getResources(), R.drawable.person_bj);
		}
	}
}
