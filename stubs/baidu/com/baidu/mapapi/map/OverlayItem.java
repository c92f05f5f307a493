// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * One marker of an {@link ItemizedOverlay}: a point and, optionally, its own marker drawable.
 */
public class OverlayItem {

	GeoPoint point;
	String title;
	String snippet;
	/** null: the overlay's default marker is drawn. */
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
