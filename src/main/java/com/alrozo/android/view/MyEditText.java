/*
 * Turns the Enter key into a notification for registered listeners, while every other key keeps
 * the normal edit-control handling; one listener is held at a time.
 */
package com.alrozo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.alrozo.android.listener.EditTextKeyListener;

import java.util.ArrayList;
import java.util.List;

public class MyEditText extends EditText {

	private List<EditTextKeyListener> listeners = new ArrayList<EditTextKeyListener>();

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// Enter skips the superclass handling entirely: listeners are notified and true reports
		// the key as consumed.
		case KeyEvent.KEYCODE_ENTER:
			fireEnterPressed();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public void setListener(EditTextKeyListener listener) {
		if (listener != null) {
			// Replacing a non-empty list means a new listener displaces the old one, while passing
			// null keeps the current listener.
			if (listeners.size() > 0) {
				listeners = new ArrayList<EditTextKeyListener>();
			}
			listeners.add(listener);
		}
	}

	public void fireEnterPressed() {
		for (EditTextKeyListener listener : listeners) {
			listener.enterKeyPressed();
		}
	}

	public void fireOtherKeyPressed() {
		for (EditTextKeyListener listener : listeners) {
			listener.otherKeyPressed();
		}
	}
}
