// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * An overlay of markers. Subclasses supply the items through {@link #size()} and
 * {@link #createItem(int)} and call {@link #populate()} after each change; {@link MapView} draws
 * the populated items and reports taps to the onTap methods.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	/** Drawn for items without their own marker. */
	final Drawable defaultMarker;
	/** The items as of the last populate(), in index order. */
	final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Reads the items again from size() and createItem(i). */
	protected void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	/**
	 * A tap on the map that hit no marker.
	 *
	 * @return true if handled; this default handles nothing
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/**
	 * A tap on the marker of item {@code index}.
	 *
	 * @return true if handled; this default handles nothing
	 */
	protected boolean onTap(int index) {
		return false;
	}

	protected abstract Item createItem(int i);

	public abstract int size();
}
