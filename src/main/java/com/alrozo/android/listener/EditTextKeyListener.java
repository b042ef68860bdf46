/*
 * Callback with one hook for the Enter key and one for every other key.
 */
package com.alrozo.android.listener;

public interface EditTextKeyListener {
	
	void enterKeyPressed();
	
	void otherKeyPressed();

}
