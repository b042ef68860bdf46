/*
 * After each edit, every character that is not a digit or '.' is deleted: "1a2.5" becomes "12.5",
 * though "1.2.3" is kept as it is.
 */
package com.alrozo.android.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the number boxes of the UI settings to digits and a decimal point, so that what is typed
 * there can be read as a number.
 */
public class MyTextWatcher implements TextWatcher {

	public void afterTextChanged(Editable s) {
		// The loop walks backwards so that a deletion never shifts the characters still to be
		// checked.
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (!Character.isDigit(c) && c != '.')
				s.delete(i, i + 1);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
