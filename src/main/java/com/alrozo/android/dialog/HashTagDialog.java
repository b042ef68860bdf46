/*
 * Asks for a hash tag and returns it to the caller under the extra "hashtag" with result code 13.
 * The submit button, and the enter key through MyTextKeyListener, both call returnResult, which
 * then finishes. Nothing is read from the launch intent or written to saved state.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alrozo.android.Alrozo;
import com.alrozo.android.listener.EditTextKeyListener;
import com.alrozo.android.twitter.R;
import com.alrozo.android.view.MyEditText;

public class HashTagDialog extends Activity {

	private Button mDialogButton;
	private MyEditText mEditText;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_activity);

		mDialogButton = (Button) findViewById(R.id.dialog_submit);
		mEditText = (MyEditText) findViewById(R.id.dialog_text);
		mEditText.setHint("Type hash tag here");
		mEditText.setListener(new MyTextKeyListener());
		mDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(13, mEditText.getText().toString());
			}
		});

	}

	/**
	 * Only status 13 carries the text; any other status returns an intent without extras.
	 */
	private void returnResult(int returnStatus, String editString) {
		Intent intent = new Intent(this, Alrozo.class);
		if (returnStatus == 13) {
			intent.putExtra("hashtag", editString);
		}
		setResult(returnStatus, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public class MyTextKeyListener implements EditTextKeyListener {

		public void enterKeyPressed() {
			// The text goes back as typed; an empty field gives an empty string.
			returnResult(13, mEditText.getText().toString());
		}

		public void otherKeyPressed() {
		}
	}
}
