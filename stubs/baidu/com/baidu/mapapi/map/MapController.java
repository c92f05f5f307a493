// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Centre and zoom level of one {@link MapView}; a change redraws the view.
 */
public class MapController {

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
		mapView.invalidate();
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		mapView.invalidate();
	}
}
