/*
 * Stores a position as one string and parses the latitude or longitude from that string on every
 * call.
 */
package com.alrozo.android.data;

import java.io.Serializable;

public class GpsCoordinate implements Serializable {


	private static final long serialVersionUID = 8979135755951017612L;
	String point = null;// "latitude longitude", separated by a space

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * The text before the first space is the latitude, so "52.1 4.3" gives 52.1 here and 4.3 from
	 * getLongitude. Both return 999, outside any valid coordinate, when no space follows the first
	 * character.
	 */
	public double getLatitude(){
		StringBuilder b = new StringBuilder(point);
		int i = b.indexOf(" ");
		if (i>0)
			return Double.parseDouble(b.substring(0, i).trim());
		else
			return 999d;
	}

	public double getLongitude(){
		StringBuilder b = new StringBuilder(point);
		int i = b.indexOf(" ");
		if (i>0)
			return Double.parseDouble(b.substring(i,b.length()).trim());
		else
			return 999d;
	}



}
