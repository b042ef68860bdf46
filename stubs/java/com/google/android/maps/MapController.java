/*
 * Stand-in for the Google Maps add-on of the device (com.google.android.maps), which no registry
 * serves: only what AlrozoMap calls.
 */
package com.google.android.maps;

/** Keeps the map's centre and the span it shows, in microdegrees. */
public class MapController {

	private static final int MIN_SPAN = 1000;

	private final MapView mMapView;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mLatitudeSpan = 180000000;
	private int mLongitudeSpan = 360000000;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		mCenter = center;
		mMapView.invalidate();
	}

	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		mLatitudeSpan = Math.max(MIN_SPAN, latitudeSpanE6);
		mLongitudeSpan = Math.max(MIN_SPAN, longitudeSpanE6);
		mMapView.invalidate();
	}

	public boolean zoomIn() {
		zoomToSpan(mLatitudeSpan / 2, mLongitudeSpan / 2);
		return true;
	}

	public boolean zoomOut() {
		// Spans keep doubling without limit and the call always returns true, unlike the add-on's
		// zoomOut, which returns false once the widest zoom level is reached.
		zoomToSpan(mLatitudeSpan * 2, mLongitudeSpan * 2);
		return true;
	}

	GeoPoint getCenter() {
		return mCenter;
	}

	int getLatitudeSpan() {
		return mLatitudeSpan;
	}

	int getLongitudeSpan() {
		return mLongitudeSpan;
	}
}
