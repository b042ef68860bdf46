/*
 * Stand-in for the Google Maps add-on of the device (com.google.android.maps), which no registry
 * serves: only what AlrozoMap calls. It draws no map tiles, only its overlays on a plain ground.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Holds and draws its overlays and passes touches to them. */
public class MapView extends View {

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8F0E0);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mController.getCenter();
	}

	public Projection getProjection() {
		return new Projection(mController, getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each overlay is drawn once with shadow false and there is no shadow pass, unlike the
		// add-on's MapView, which calls draw with true and then with false.
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this))
				return true;
		}
		return super.onTouchEvent(event);
	}
}
