/*
 * Loads remote images for views without blocking the UI thread. loadBitmap checks the shared
 * in-memory map first, then a file in the plant folder on external storage named after the URL's
 * last path segment. Only after both miss does it start a thread that downloads the image, caches
 * it in memory and on disk, and posts the result to the callback on the main thread. The map is
 * static and shared by every instance and every download thread, so all access to it goes through
 * the two synchronized helpers.
 */
package com.braremex.plantprotection.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片: 内存缓存(所有实例共用) + SD 卡缓存(<SD卡>/plant/<文件名>)
 */
public class AsyncBitmapLoader {
	private static final int TIMEOUT = 10000;
	/** 内存缓存, 键为图片地址 */
	private static final Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallBack {
		/** 在 UI 线程回调; 下载失败时 bitmap 为 null */
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * 已缓存(内存或 SD 卡)时直接返回图片; 否则返回 null, 在后台线程下载, 完成后在 UI 线程调用 imageCallBack
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		if (imageURL == null) {
			return null;
		}
		Bitmap cached = getFromMemory(imageURL);
		if (cached != null) {
			return cached;
		}
		final File file = new File(Environment.getExternalStorageDirectory() + "/plant/",
				imageURL.substring(imageURL.lastIndexOf("/") + 1));
		// A file that exists but does not decode falls through to a fresh download, which replaces
		// it.
		if (file.isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				putInMemory(imageURL, bitmap);
				return bitmap;
			}
		}
		// Created on the main looper, so the callback always runs on the UI thread no matter which
		// thread called loadBitmap.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final Bitmap bitmap = download(imageURL, file);
				if (bitmap != null) {
					putInMemory(imageURL, bitmap);
				}
				// The callback also fires with null on failure. Without a callback, the download
				// only fills the caches.
				if (imageCallBack != null) {
					handler.post(new Runnable() {
						public void run() {
							imageCallBack.imageLoad(imageView, bitmap);
						}
					});
				}
			}
		}.start();
		return null;
	}

	private static Bitmap getFromMemory(String imageURL) {
		synchronized (imageCache) {
			SoftReference<Bitmap> reference = imageCache.get(imageURL);
			// get() can return null after a collection even when the key is still present.
			return reference == null ? null : reference.get();
		}
	}

	private static void putInMemory(String imageURL, Bitmap bitmap) {
		synchronized (imageCache) {
			imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
		}
	}

	/** 下载图片并存到 SD 卡; 失败返回 null */
	private static Bitmap download(String imageURL, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageURL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// The whole image is buffered so the same bytes can be decoded and, if valid, written
			// to disk without a second request.
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only data that decodes as an image is saved, so a non-image reply never enters the
			// disk cache.
			if (bitmap != null) {
				saveFile(data, file);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 先写临时文件再改名, 同一图片同时下载两次也不会写坏 */
	private static void saveFile(byte[] data, File file) {
		try {
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The thread id gives each writer its own temporary name, such as photo.jpg.57.tmp,
			// and the rename puts a complete file in place.
			File temp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			out.write(data);
			out.close();
			if (!temp.renameTo(file)) {
				// When the rename fails, for example because another thread already placed the
				// file, the temporary copy is removed.
				temp.delete();
			}
		} catch (Exception e) {
			// 存不了 SD 卡时只用内存缓存
		}
	}
}
