// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi;

import android.content.Context;

/**
 * Map engine manager. The stand-in needs no key and no engine: every call succeeds and the
 * listener is never called.
 */
public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
