/*
 * Holds one timeline status as parsed from the server and serves as the row type for both statuses
 * and direct messages. getRowStatus unwraps retweets for display, getLocation picks a place to
 * show, and getColor supplies a default text colour. StatusDbAdapter stores instances through Java
 * serialization, so the field set and serialVersionUID decide whether stored rows still read back.
 */
package com.alrozo.android.data;

import java.io.Serializable;

/**
 * One status of a timeline. The fields carry the names of the server's XML elements, so XStream
 * reads them as they come; retweetedBy, retweetedAt and color are kept by Alrozo itself.
 */
public class Status implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_COLOR = 0xFF000000;

	private String created_at;
	private String id;
	private String text;
	private String source;
	private boolean favorited;
	private User user;
	private GpsCoordinate geo;
	private Status retweeted_status;
	private String retweetedBy;
	private String retweetedAt;
	private int color;

	public Status() {
	}

	/**
	 * A direct message shown as a timeline row: the sender takes the user's place.
	 */
	public Status(DirectMessage dm) {
		id = dm.getId();
		text = dm.getText();
		created_at = dm.getCreated_at();
		user = dm.getSender();
		// The recipient is not copied, and source, geo, favorited and the retweet fields keep
		// their defaults.
		color = dm.getColor();
	}

	/**
	 * A retweet is shown as the original status, marked with who retweeted it and when.
	 */
	public Status getRowStatus() {
		if (retweeted_status == null)
			return this;
		// This writes onto the inner status on every call, so the wrapped status keeps these marks
		// afterwards; a retweet by screen name b at time T returns the inner status with
		// retweetedBy b and retweetedAt T.
		retweeted_status.retweetedBy = user == null ? null : user.getScreenName();
		retweeted_status.retweetedAt = created_at;
		return retweeted_status;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSource() {
		return source;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public User getUser() {
		return user;
	}

	public String getRetweetedBy() {
		return retweetedBy;
	}

	public String getRetweetedAt() {
		return retweetedAt;
	}

	/**
	 * Where the status was sent from: its geo point when it has one, else its user's location.
	 */
	public String getLocation() {
		String location = null;
		if (geo != null && geo.getPoint() != null)
			location = geo.getPoint();
		else if (user != null)
			location = user.getLocation();
		// Blank results count as none, so a location of three spaces returns null; a geo point
		// wins even when the user also has a location.
		return location == null || location.trim().length() == 0 ? null : location;
	}

	/**
	 * The row's text colour; XStream leaves it 0, which shows as black.
	 */
	public int getColor() {
		// A colour set to exactly 0 also reads back as DEFAULT_COLOR.
		return color == 0 ? DEFAULT_COLOR : color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
