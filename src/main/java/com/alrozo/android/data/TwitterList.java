/*
 * Holds a list's fields as the server sends them, with setters so a list can also be rebuilt from
 * stored text. The owner's screen name comes from owner_name when it is set and otherwise from the
 * embedded user, so either source alone is enough for getOwner_name.
 */
package com.alrozo.android.data;

import java.io.Serializable;

/**
 * A list as the server describes it. The counts stay text, as the lists database keeps them.
 */
public class TwitterList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String full_name;
	private String description;
	private String subscriber_count;
	private String member_count;
	private String mode;
	private User user;
	private String owner_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String fullName) {
		this.full_name = fullName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubscriber_count() {
		return subscriber_count;
	}

	public void setSubscriber_count(String subscriberCount) {
		this.subscriber_count = subscriberCount;
	}

	public String getMember_count() {
		return member_count;
	}

	public void setMember_count(String memberCount) {
		this.member_count = memberCount;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public User getUser() {
		return user;
	}

	/**
	 * The owner's screen name: stored with the list, or else that of the list's user.
	 */
	public String getOwner_name() {
		// A set owner_name, even an empty one, wins over the user; with both null the result is
		// null.
		if (owner_name == null && user != null)
			return user.getScreenName();
		return owner_name;
	}

	public void setOwner_name(String ownerName) {
		this.owner_name = ownerName;
	}
}
