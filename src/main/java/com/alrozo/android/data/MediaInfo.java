/*
 * Describes one media item as a mutable bean with a getter and setter for each field: text,
 * location, file name and URL, album, tags, service, dates and status flags. Nothing is checked or
 * derived except in the int overload of setUploaded, which turns a number into the uploaded flag;
 * the boolean overload stores its argument as is. Dates are held twice, as a string in date and as
 * a long in dateModified, and published is kept as a raw int.
 */
package com.alrozo.android.data;

public class MediaInfo {

	private String description;
	private String title;
	private long keyRowId;
	private double latitude;
	private double longitude;
	private String date;
	private boolean uploaded;
	private String mediaFileName;
	private String mediaUrl;
	private String albumId;
	private String tags;
	private String serviceName;
	private boolean includeGeo;
	private long dateModified;
	private int published;
	
	
	public String getMediaUrl() {
		return mediaUrl;
	}
	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getMediaFileName() {
		return mediaFileName;
	}
	public void setMediaFileName(String mediaFileName) {
		this.mediaFileName = mediaFileName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	
	/**
	 * Maps a stored number to the flag in reverse: any positive value gives false, and zero or a
	 * negative value gives true, so 1 yields not uploaded and 0 yields uploaded.
	 */
	public void setUploaded(int uploaded) {
		
		if (uploaded>0) 
				this.uploaded=false;
		else	
				this.uploaded=true;
	}

	public boolean isUploaded() {
		return uploaded;
	}
	
	public void setKeyRowId(long keyRowId) {
		this.keyRowId = keyRowId;
	}
	public long getKeyRowId() {
		return keyRowId;
	}
	public void setAlbumId(String albumId) {
		this.albumId=albumId;
	}
	public String getAlbumId() {
		return albumId;
	}
	public void setTags(String tags) {
		this.tags=tags;
	}
	public String getTags() {
		return tags;
	}
	public void setIncludeGeo(boolean includeGeo) {
		this.includeGeo=includeGeo;
	}
	public boolean isIncludeGeo() {
		return includeGeo;
	}
	public void setDateModified(long dateModified) {
		this.dateModified=dateModified;
	}
	public long getDateModified() {
		return dateModified;
	}
	public void setPublished(int published) {
		this.published=published;
	}
	public int getPublished() {
		return published;
	}
	
}
