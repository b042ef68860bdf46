/*
 * Holds a list of TwitterList objects, which is null until setLists stores the caller's list
 * reference.
 */
package com.alrozo.android.data;

import java.util.List;

public class Lists_list {

	private List<TwitterList> lists;

	public void setLists(List<TwitterList> lists) {
		this.lists=lists;
		
	}

	public List<TwitterList> getLists() {
		return lists;
	}

}
