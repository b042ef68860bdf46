/*
 * Stand-in for the Google Maps add-on of the device (com.google.android.maps), which no registry
 * serves: only what AlrozoMap calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Maps points to pixels from the controller's centre and span and the view's size. */
public class Projection {

	private final MapController mController;
	private final int mWidth;
	private final int mHeight;

	Projection(MapController controller, int width, int height) {
		mController = controller;
		mWidth = width;
		mHeight = height;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mController.getCenter();
		out.x = mWidth / 2 + (int) ((long) (in.getLongitudeE6() - center.getLongitudeE6())
				* mWidth / mController.getLongitudeSpan());
		// Latitude maps to pixels linearly in this stub, unlike the add-on's Mercator projection,
		// so points far from the centre land at other heights than on a real map.
		out.y = mHeight / 2 - (int) ((long) (in.getLatitudeE6() - center.getLatitudeE6())
				* mHeight / mController.getLatitudeSpan());
		return out;
	}
}
