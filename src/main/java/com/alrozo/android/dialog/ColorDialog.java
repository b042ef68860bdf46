/*
 * Shows a text passed in the launch extra "messagetext" with an OK button and a help button. OK
 * returns result code 13 with an intent that carries no extras and finishes. Help opens one of two
 * help pages, picked by display rotation. Nothing goes into saved state, so a recreated activity
 * reads the message from its intent again.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.twitter.R;

public class ColorDialog extends Activity {

	TextView mMessage;
	Button mOkButton;
	ImageButton mHelpButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch intent must carry extras; getExtras() returns null otherwise and this lookup
		// throws.
		final String messageText = (String) getIntent().getExtras().get(
				"messagetext");
		setContentView(R.layout.message_activity);
		mMessage = (TextView) findViewById(R.id.message);
		mOkButton = (Button) findViewById(R.id.ok);
		mHelpButton = (ImageButton) findViewById(R.id.help);
		mMessage.setText(messageText);

		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				returnResult(13);
			}
		});
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				help();
			}
		});

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	private void help() {
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final int orientation = wm.getDefaultDisplay().getOrientation();
		String helpUrlString;
		// Rotation value 1 selects the landscape page; any other value selects the default page.
		if (orientation == 1)
			helpUrlString = "http://www.helpdesk.example/help/help_land.html";
		else
			helpUrlString = "http://www.helpdesk.example/help/help.html";
		final Intent intent = new Intent("android.intent.action.VIEW", Uri
				.parse(helpUrlString));
		// Request code 20 returns through onActivityResult, which does nothing with it.
		startActivityForResult(intent, 20);
	}

	private void returnResult(final int returnValue) {
		final Intent intent = new Intent(this, Alrozo.class);
		setResult(returnValue, intent);
		finish();
	}

}
