/*
 * Holds a named latitude and longitude, with tests for an unset point and for two points near
 * enough that their markers overlap.
 */
package com.alrozo.android.data;

import java.io.Serializable;

/**
 * A named point on the map.
 */
public class TwitLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Markers nearer than this, in degrees on both axes, overlap at the map's span of half a
	 * degree.
	 */
	private static final double CLOSE = 0.02;

	private String locationName;
	private double latitude;
	private double longitude;

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean notIsZero() {
		// Only the exact point (0, 0) counts as zero; (0, 5) does not.
		return latitude != 0 || longitude != 0;
	}

	public boolean isCloseTo(TwitLocation other) {
		// Both axes must be within CLOSE: (10.00, 20.00) and (10.01, 20.03) differ by 0.01 and
		// 0.03, so they are not close.
		return Math.abs(latitude - other.latitude) < CLOSE
				&& Math.abs(longitude - other.longitude) < CLOSE;
	}
}
