/*
 * Lets the user edit text addressed to a user and returns it to the caller. State comes from saved
 * state after recreation, otherwise from the launch extras "user", "title" and an optional
 * starting "edittext". The keyboard is forced up in onResume and hidden again in onPause. The
 * enter key or the submit button ends the activity through returnResult, which returns "user" and
 * "edit_text" only with status 13.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.alrozo.android.Alrozo;
import com.alrozo.android.listener.EditTextKeyListener;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;
import com.alrozo.android.view.MyEditText;

public class EditBoxActivity extends Activity {

	private Button mDialogButton;
	private MyEditText mEditText;
	private String mUserName;
	private String mTitle;
	final AlrozoLogger log = AlrozoLogger.getLogger();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs even when restoring from saved state, so the launch intent must carry extras in
		// every case; the value is assigned again below.
		mUserName = (String) getIntent().getExtras().get("user");
		setContentView(R.layout.reply_activity);

		mDialogButton = (Button) findViewById(R.id.dialog_submit);
		mEditText = (MyEditText) findViewById(R.id.dialog_text);
		mEditText.setListener(new MyTextKeyListener());
		// Focus is taken here, before onResume shows the keyboard, so typing lands in this field.
		mEditText.requestFocus();

		mDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				returnResult(13, mUserName, mEditText.getText().toString());
			}
		});

		if (savedInstanceState != null) {
			mUserName = savedInstanceState.getString("username");
			mTitle = savedInstanceState.getString("title");
			mEditText.setText(savedInstanceState.getString("edittext"));
		} else {
			mUserName = (String) getIntent().getExtras().get("user");
			mTitle = (String) getIntent().getExtras().get("title");
			final String editText = (String) getIntent().getExtras().get(
					"edittext");
			// Without an "edittext" extra the field keeps the content the layout gave it.
			if (editText != null) {
				mEditText.setText(editText);
			}
		}

		// Example: title "Reply to " and user "bob" give the window title "Reply to bob".
		if (mUserName != null) {
			setTitle(mTitle + mUserName);
		} else {
			setTitle(mTitle);
		}

	}

	private void returnResult(final int returnStatus, final String username,
			final String editString) {
		final Intent intent = new Intent(this, Alrozo.class);
		if (returnStatus == 13) {
			intent.putExtra("user", username);
			intent.putExtra("edit_text", editString);
		}
		setResult(returnStatus, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which onPause does.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	@Override
	protected void onPause() {
		super.onPause();
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard forced up in onResume when the activity leaves the foreground, using
		// the edit text's window token.
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("username", mUserName);
			outState.putString("title", mTitle);
			outState.putString("edittext", mEditText.getText().toString());

		} catch (final Exception e) {
			log.severe("100 " + e.getMessage());
		}
	}

	public class MyTextKeyListener implements EditTextKeyListener {

		public void enterKeyPressed() {
			returnResult(13, mUserName, mEditText.getText().toString());
		}

		public void otherKeyPressed() {
		}
	}
}
