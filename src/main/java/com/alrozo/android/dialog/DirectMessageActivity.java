/*
 * Collects a message for a user and hands both back to the caller. The user name and title come
 * from the launch extras "user" and "title". After recreation they come from saved state, together
 * with the typed text. The submit button and the enter key both call returnResult, which puts
 * "user" and "edit_text" into the result only for status 13 and then finishes.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alrozo.android.Alrozo;
import com.alrozo.android.listener.EditTextKeyListener;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;
import com.alrozo.android.view.MyEditText;

public class DirectMessageActivity extends Activity {

	private Button mDialogButton;
	private MyEditText mEditText;
	private String mUserName;
	private String mTitle;
	final AlrozoLogger log = AlrozoLogger.getLogger();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reply_activity);
		// Replaced at the end of onCreate by the title built from mTitle and mUserName.
		setTitle("DM");

		mDialogButton = (Button) findViewById(R.id.dialog_submit);
		mEditText = (MyEditText) findViewById(R.id.dialog_text);
		mEditText.setListener(new MyTextKeyListener());

		// The click reads mUserName when it happens, so the assignment further down still reaches
		// it.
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
		}

		// Example: title "DM to " and user "bob" give the window title "DM to bob"; with no user,
		// only the title is shown.
		if (mUserName != null) {
			setTitle(mTitle + mUserName);
		} else {
			setTitle(mTitle);
		}

	}

	private void returnResult(final int returnStatus, final String username,
			final String editString) {
		final Intent intent = new Intent(this, Alrozo.class);
		// Any other status returns an intent with no extras.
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
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("username", mUserName);
			outState.putString("title", mTitle);
			outState.putString("edittext", mEditText.getText().toString());

		} catch (final Exception e) {
			log.severe("97 " + e.getMessage());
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
