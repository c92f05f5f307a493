// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A map view without map tiles: it draws the markers of its {@link ItemizedOverlay}s, placed by a
 * linear projection around the controller's centre (256 × 2^zoom pixels per 360 degrees), and
 * reports taps to the overlays. A marker's bottom centre sits on its point.
 */
public class MapView extends View {

	/** Marker size in pixels when the drawable has neither an intrinsic size nor bounds. */
	private static final int FALLBACK_MARKER_SIZE = 32;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The live overlay list: changes show after {@link #refresh()}. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Ignored here, so no zoom buttons appear; in the Baidu SDK, true shows its built-in zoom
	 * controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Ignored here, so no traffic layer is drawn, while in the Baidu SDK true shows live traffic
	 * on the map.
	 */
	public void setTraffic(boolean on) {
	}

	public void refresh() {
		invalidate();
	}

	public void destroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/** Screen pixel of a point in this view, where a marker's bottom centre is drawn. */
	public Point toPixels(GeoPoint point) {
		double ppd = pixelsPerDegree();
		GeoPoint c = controller.center;
		double dx = (point.getLongitudeE6() - c.getLongitudeE6()) / 1e6 * ppd;
		double dy = (point.getLatitudeE6() - c.getLatitudeE6()) / 1e6 * ppd;
		return new Point((int) Math.round(getWidth() / 2.0 + dx),
				(int) Math.round(getHeight() / 2.0 - dy));
	}

	private GeoPoint fromPixels(float x, float y) {
		double ppd = pixelsPerDegree();
		GeoPoint c = controller.center;
		double lng = c.getLongitudeE6() + (x - getWidth() / 2.0) / ppd * 1e6;
		double lat = c.getLatitudeE6() - (y - getHeight() / 2.0) / ppd * 1e6;
		return new GeoPoint((int) Math.round(lat), (int) Math.round(lng));
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, controller.zoom) / 360.0;
	}

	private static Drawable markerOf(ItemizedOverlay<?> overlay, OverlayItem item) {
		return item.marker != null ? item.marker : overlay.defaultMarker;
	}

	/** Where the marker of {@code item} is drawn, or null if it has no marker. */
	private Rect markerRect(ItemizedOverlay<?> overlay, OverlayItem item) {
		Drawable marker = markerOf(overlay, item);
		if (marker == null || item.point == null) {
			return null;
		}
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		if (w <= 0) {
			w = marker.getBounds().width() > 0 ? marker.getBounds().width() : FALLBACK_MARKER_SIZE;
		}
		if (h <= 0) {
			h = marker.getBounds().height() > 0 ? marker.getBounds().height() : FALLBACK_MARKER_SIZE;
		}
		Point p = toPixels(item.point);
		int left = p.x - w / 2;
		return new Rect(left, p.y - h, left + w, p.y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays) {
			if (!(overlay instanceof ItemizedOverlay)) {
				continue;
			}
			ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
			for (OverlayItem item : itemized.items) {
				Rect r = markerRect(itemized, item);
				if (r == null) {
					continue;
				}
				Drawable marker = markerOf(itemized, item);
				marker.setBounds(r);
				marker.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unlike the Baidu MapView, a drag never pans the map here, and every ACTION_UP, even one
		// ending a drag, is handled as a tap.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			// Take the gesture so that its ACTION_UP comes here.
			return true;
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Snapshot: a tap handler may change the overlays. Topmost (last drawn) first.
		List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
		for (int o = snapshot.size() - 1; o >= 0; o--) {
			if (!(snapshot.get(o) instanceof ItemizedOverlay)) {
				continue;
			}
			ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) snapshot.get(o);
			for (int i = itemized.items.size() - 1; i >= 0; i--) {
				Rect r = markerRect(itemized, itemized.items.get(i));
				if (r != null && r.contains(x, y)) {
					itemized.onTap(i);
					return true;
				}
			}
		}
		GeoPoint point = fromPixels(event.getX(), event.getY());
		for (Overlay overlay : snapshot) {
			if (overlay instanceof ItemizedOverlay) {
				((ItemizedOverlay<?>) overlay).onTap(point, this);
			}
		}
		return true;
	}
}
