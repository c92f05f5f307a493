/*
 * Reports whether any network is connected, based on the active network from the connectivity
 * service.
 */
package com.braremex.plantprotection.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检测网络是否可用
 */
public class NetworkDetector {

	/** 有已连接的网络时返回 true */
	public static boolean detect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			// A missing service counts as offline.
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
