// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi;

/**
 * Engine state callbacks given to {@link BMapManager#init}. The stand-in never calls them.
 */
public interface MKGeneralListener {

	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
