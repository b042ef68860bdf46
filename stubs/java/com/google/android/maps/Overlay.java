/*
 * Stand-in for the Google Maps add-on of the device (com.google.android.maps), which no registry
 * serves: only what AlrozoMap calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over the map that may take its touches. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the overlay took the touch. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
