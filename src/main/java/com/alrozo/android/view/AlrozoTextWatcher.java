package com.alrozo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.alrozo.android.logging.AlrozoLogger;

/**
 * Listens to the alrozo edit control and changes the color as the number of
 * characters gets higher
 */
public class AlrozoTextWatcher implements TextWatcher {

	private final AlrozoLogger log = AlrozoLogger.getLogger();

	final private MyEditText mTwitStatus;
	final private Context myContext;
	// where the last change's inserted text ends
	private int mInsertEnd;

	public AlrozoTextWatcher(MyEditText mTwitStatus, Context context) {
		super();
		this.mTwitStatus = mTwitStatus;
		myContext = context;
	}
 
	@Override
	public void afterTextChanged(Editable s) {
		log.fine("Alrozo; after text changed s" + s);
		// The last inserted character is removed whenever the length exceeds 140. The delete
		// re-enters this callback, so a 145-character paste is trimmed one character per pass until
		// 140 remain.
		if (s.length() > 140) {
			s.delete(mInsertEnd - 1, mInsertEnd);
			Toast.makeText(myContext, "You have typed 140 characters",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * The color follows the total length: more than 135 characters show red, and 121-135 show
	 * darker reds.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mInsertEnd = start + count;

		if (s.length() > 135) {
			mTwitStatus.setTextColor(Color.RED);
		} else if (s.length() > 130) {
			mTwitStatus.setTextColor(0xFFAA0000);
		} else if (s.length() > 120) {
			mTwitStatus.setTextColor(0xFF660000);
		} else {
			mTwitStatus.setTextColor(Color.BLACK);
		}
	}
}
