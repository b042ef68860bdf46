/*
 * Holds a user's profile fields as the server sends them; only the screen name and language can be
 * changed afterwards. UserDbAdapter stores whole instances serialized and keys them by the
 * lower-cased screen name, so the screen name must not be null when a user is stored.
 */
package com.alrozo.android.data;

import java.io.Serializable;

/**
 * A user as the server describes it, plus the language Alrozo keeps for a friend.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String screen_name;
	private String location;
	private String description;
	private String profile_image_url;
	private String url;
	// the server's "protected" element
	private boolean protectedUser;
	private int followers_count;
	private int friends_count;
	private int favourites_count;
	private int statuses_count;
	/**
	 * Stays null until setLanguage is called; it is serialized with the rest of the user, so it
	 * survives a save and reload through UserDbAdapter.
	 */
	private String language;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screen_name;
	}

	public void setScreenName(String screenName) {
		this.screen_name = screenName;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isProtected() {
		return protectedUser;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public int getFriends_count() {
		return friends_count;
	}

	public int getFavourites_count() {
		return favourites_count;
	}

	public int getStatusesCount() {
		return statuses_count;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
