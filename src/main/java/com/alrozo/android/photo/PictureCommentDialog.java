/*
 * Collects a title and a comment for a picture and returns them to the calling activity as result
 * data. The text is restored from saved instance state when there is one, otherwise it comes from
 * the launching intent's extras. The OK button and the Enter key in the comment field both finish
 * with result code 13, carrying both strings. The soft keyboard is toggled on in onResume and
 * hidden in onPause, and the "hashtag" preference is shown in a text view.
 */
package com.alrozo.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.alrozo.android.listener.EditTextKeyListener;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;
import com.alrozo.android.view.MyEditText;

public class PictureCommentDialog extends Activity {

	private MyEditText mPictureComment;
	private String mPictureCommentText;
	private MyEditText mPictureTitle;
	private String mPictureTitleText;
	private Button mOkButton;

	final AlrozoLogger log = AlrozoLogger.getLogger();
	
	// Lifecycle callback for when activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over the extras, so text typed before a rotation is not
		// overwritten by the values the activity was launched with.
		if (savedInstanceState != null) {
			mPictureCommentText = savedInstanceState.getString("picturecomment");
			mPictureTitleText = savedInstanceState.getString("picturetitle");
		} else {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				// The extras are cast to String, so a non-String value under these keys would
				// throw ClassCastException.
				mPictureCommentText = (String) extras.get("picturecomment");
				mPictureTitleText = (String) extras.get("picturetitle");
			}
		}

		setContentView(R.layout.picture_comment_activity);

		mPictureComment = (MyEditText) this.findViewById(R.id.picture_comment);
		mPictureTitle = (MyEditText) this.findViewById(R.id.picture_title);
		mOkButton = (Button) findViewById(R.id.ok);

		mPictureComment.setListener(new MyTextKeyListener());

		// A null or empty value leaves the field with its layout default.
		if (mPictureCommentText != null && mPictureCommentText.length() > 0) {
			mPictureComment.setText(mPictureCommentText);
		}

		if (mPictureTitleText != null && mPictureTitleText.length() > 0) {
			mPictureTitle.setText(mPictureTitleText);
		}

		// Add a listener to the ok button.
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult(true);
			}
		});

		// set the dialog message to the hash tag setting
		TextView tagsText = (TextView) findViewById(R.id.all_tags);

		SharedPreferences mSettings = getSharedPreferences(
				"AlrozoPreferences", MODE_PRIVATE);

		// If the "hashtag" preference is missing, the text view shows an empty string.
		tagsText.setText(mSettings.getString("hashtag", ""));

	}

	@Override
	protected void onResume() {
		super.onResume();

		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state rather than setting it, so this relies on
		// onPause having hidden the keyboard beforehand.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// hide the soft input
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mPictureTitle.getWindowToken(), 0);
	}

	// save state
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			
			// The text is read from the views rather than the String fields, so edits made after
			// onCreate are kept.
			outState.putString("picturecomment", mPictureComment.getText().toString());
			outState.putString("picturetitle", mPictureTitle.getText().toString());

		} catch (Exception e) {
			log.severe(e.getMessage());
		}
		
	}

	private void returnResult(boolean action) {

		Intent intent = new Intent(this, TakePictureActivity.class);

		if (action) {
			intent.putExtra("picturecomment", mPictureComment.getText()
					.toString());
			intent.putExtra("picturetitle", mPictureTitle.getText()
					.toString());
			// setResult does not start TakePictureActivity; the intent only carries the extras
			// back to the caller, and finish() delivers them.
			this.setResult(13, intent);
		} else {
			this.setResult(7, intent);
		}
		finish();

	}

	/**
	 * Makes Enter in the comment field submit the same way as OK, while every other key is
	 * ignored.
	 */
	public class MyTextKeyListener implements EditTextKeyListener {

		public void enterKeyPressed() {
			returnResult(true);
		}

		public void otherKeyPressed() {
			
			
		}
		
	}



}
