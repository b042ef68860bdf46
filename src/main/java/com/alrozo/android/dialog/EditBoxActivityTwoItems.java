/*
 * Asks for a recipient and a message in two fields, labelled in code, and returns both to the
 * caller. The fields start from saved state after recreation, or from the optional launch extras
 * "edittext" and "edittext2". The extras "user" and "title" only set the window title. The submit
 * button is the only way to finish with data: the first field goes back as "user" and the second
 * as "edit_text", and only with status 13. The keyboard is forced up in onResume and hidden in
 * onPause.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

public class EditBoxActivityTwoItems extends Activity {

	private Button mDialogButton;
	private EditText mEditText;
	private EditText mEditText2;
	private String mUserName;
	private String mTitle;
	final AlrozoLogger log = AlrozoLogger.getLogger();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs on every creation, restores included, so the launch intent must always carry
		// extras; the value is assigned again below.
		mUserName = (String) getIntent().getExtras().get("user");
		setContentView(R.layout.editbox_two_items);

		mDialogButton = (Button) findViewById(R.id.dialog_submit);
		mEditText = (EditText) findViewById(R.id.dialog_text);
		mEditText2 = (EditText) findViewById(R.id.dialog_text2);
		final TextView view1 = (TextView) findViewById(R.id.prompt1);
		view1.setText("DM to:");
		final TextView view2 = (TextView) findViewById(R.id.prompt2);
		view2.setText("message:");
		mDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The returned user is the first field's text, not mUserName, which only feeds the
				// title.
				returnResult(13, mEditText.getText().toString(), mEditText2
						.getText().toString());
			}
		});

		if (savedInstanceState != null) {
			mUserName = savedInstanceState.getString("username");
			mTitle = savedInstanceState.getString("title");
			mEditText.setText(savedInstanceState.getString("edittext"));
			mEditText2.setText(savedInstanceState.getString("edittext2"));
		} else {
			mUserName = (String) getIntent().getExtras().get("user");
			mTitle = (String) getIntent().getExtras().get("title");
			final String editText = (String) getIntent().getExtras().get(
					"edittext");
			if (editText != null) {
				mEditText.setText(editText);
			}
			final String editText2 = (String) getIntent().getExtras().get(
					"edittext2");
			if (editText2 != null) {
				mEditText2.setText(editText2);
			}
		}

		// Example: title "DM " and user "bob" give "DM bob"; with no user, only the title is
		// shown.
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
		// SHOW_FORCED keeps the keyboard up until onPause hides it explicitly.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	@Override
	protected void onPause() {
		super.onPause();
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Both fields share one window, so the first field's window token hides the keyboard for
		// either.
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("username", mUserName);
			outState.putString("title", mTitle);
			outState.putString("edittext", mEditText.getText().toString());
			// Both fields are saved, so recreation keeps a half-written recipient and message.
			outState.putString("edittext2", mEditText2.getText().toString());

		} catch (final Exception e) {
			log.severe("103 " + e.getMessage());
		}
	}
}
