/*
 * Pairs a timeline type code with a position index, both starting at 0, through plain getters and
 * setters.
 */
package com.alrozo.android.data;

public class MapKey {

	
	private int typeOfTimeline=0;
	private int index = 0;
	
	public int getTypeOfTimeline() {
		return typeOfTimeline;
	}
	public void setTypeOfTimeline(int typeOfTimeline) {
		this.typeOfTimeline = typeOfTimeline;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
}
