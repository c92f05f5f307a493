// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.platform.comapi.basestruct;

/**
 * A map point in micro-degrees (degrees × 1,000,000).
 */
public class GeoPoint {

	private int latitudeE6;
	private int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/** Read by the stand-in MapView, which lives in another package. */
	public int getLatitudeE6() {
		return latitudeE6;
	}

	/** Read by the stand-in MapView, which lives in another package. */
	public int getLongitudeE6() {
		return longitudeE6;
	}
}
