/*
 * Holds one direct message as read from the server, plus a display colour. Status(DirectMessage)
 * copies its id, text, time, sender and colour so the message can be shown as a timeline row, and
 * StatusDbAdapter stores it serialized.
 */
package com.alrozo.android.data;

import java.io.Serializable;

/**
 * A direct message as the server sends it; color is the row's text colour, kept by Alrozo.
 */
public class DirectMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String text;
	private String created_at;
	private User sender;
	private User recipient;
	private int color;

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCreated_at() {
		return created_at;
	}

	public User getSender() {
		return sender;
	}

	public User getRecipient() {
		return recipient;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
