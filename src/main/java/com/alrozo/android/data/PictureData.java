/*
 * Holds an immutable pair of a screen name and a profile bitmap, both fixed at construction and
 * neither checked for null.
 */
package com.alrozo.android.data;

import android.graphics.Bitmap;

/**
 * A user's screen name with that user's profile picture.
 */
public class PictureData {

	private final String userScreenName;
	private final Bitmap bitmap;

	public PictureData(String userScreenName, Bitmap bitmap) {
		this.userScreenName = userScreenName;
		this.bitmap = bitmap;
	}

	public String getUserScreenName() {
		return userScreenName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
