/*
 * Carries one image's record id, thumbnail file name, full file name and an optional loaded Bitmap
 * in a plain holder with paired getters and setters and no checks; every field starts at 0 or
 * null.
 */
package com.alrozo.android.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String thumbFile;
	private String absoluteFileName;
	private Bitmap bitmap;

	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getThumbFile() {
		return thumbFile;
	}
	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}
	public String getAbsoluteFileName() {
		return absoluteFileName;
	}
	public void setAbsoluteFileName(String absoluteFileName) {
		this.absoluteFileName = absoluteFileName;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap=bitmap;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	
}
