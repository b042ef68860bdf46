/*
 * Stand-in for the Google Maps add-on of the device (com.google.android.maps), which no registry
 * serves: only what AlrozoMap calls.
 */
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
