/*
 * Shows a captcha picture fetched from a URL and returns the text the user types. onCreate takes
 * the URL from saved state or from the launch extra "captchaurl". A background thread then runs
 * getImage and posts the bitmap to the image view on the UI thread. OK sends the typed string back
 * under "captchastring" with result code 13 and finishes, and the help button opens a web page
 * chosen by display rotation. onSaveInstanceState stores the URL, so a recreated activity fetches
 * the same picture again.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CaptchaDialog extends Activity {

	private Button mOkButton;
	private ImageButton mHelpButton;
	private ImageView mCaptchaImage;
	private String mCaptchaUrl;
	private EditText mCaptchaString;
	final AlrozoLogger log = AlrozoLogger.getLogger();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the intent; with neither, getExtras() returns null and
		// the lookup throws.
		if (savedInstanceState != null)
			mCaptchaUrl = (String) savedInstanceState.get("captchaurl");
		else
			mCaptchaUrl = (String) getIntent().getExtras().get("captchaurl");

		setContentView(R.layout.captcha_dialog);
		mOkButton = (Button) findViewById(R.id.ok);
		mHelpButton = (ImageButton) findViewById(R.id.help);
		mCaptchaString = (EditText) findViewById(R.id.captcha_string);
		mCaptchaImage = (ImageView) findViewById(R.id.picture);
		// getImage can return null; the image view then shows nothing. The picture comes over the
		// network, which the UI thread may not use.
		new Thread() {
			public void run() {
				final Bitmap captcha = getImage(mCaptchaUrl);
				runOnUiThread(new Runnable() {
					public void run() {
						mCaptchaImage.setImageBitmap(captcha);
					}
				});
			}
		}.start();

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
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
		int orientation;
		String helpUrlString;
		Intent intent;

		orientation = wm.getDefaultDisplay().getOrientation();
		// Rotation value 1 picks the landscape page; every other value, 0 included, picks the
		// default page.
		if (orientation == 1 )
			helpUrlString = "http://www.helpdesk.example/help/help_land.html";
		else
			helpUrlString = "http://www.helpdesk.example/help/help.html";
		intent = new Intent("android.intent.action.VIEW", Uri
				.parse(helpUrlString));
		// Request code 20 comes back through onActivityResult, whose body is empty, so whatever
		// the viewer returns is ignored.
		startActivityForResult(intent, 20);
	}

	private void returnResult() {
		final Intent intent = new Intent(this, Alrozo.class);
		intent.putExtra("captchastring", mCaptchaString.getText().toString());
		// The extra is an empty string, not null, when nothing was typed.
		setResult(13, intent);
		finish();
	}
	/**
	 * Blocks on network I/O, so it is run off the UI thread. A URL that is null or six characters
	 * or fewer is never requested and yields null. If the request throws, in stays null, the
	 * second try ends in its catch, and the method again returns null. A body that does not decode
	 * as an image also gives null.
	 */
	public Bitmap getImage(String CaptchaUrl) {

		HttpGet httpRequest = null;
		httpRequest = new HttpGet();
		HttpEntity entity = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		Bitmap bm = null;
		InputStream in = null;
		if ((CaptchaUrl != null)&&(CaptchaUrl.length() > 6)){
			HttpGet httpget = new HttpGet(CaptchaUrl);
			HttpResponse fileResponse;
			try {
				fileResponse = httpclient.execute(httpget);
				entity = fileResponse.getEntity();
				in = entity.getContent();
			} catch (IOException e1) {
				log.severe(e1.getMessage());
			}

			try {
				bm = BitmapFactory.decodeStream(in);
				in.close();
				if (entity != null) {
					// Releases what is left of the response body before the connection manager is
					// shut down below.
					entity.consumeContent();
				}
			} catch (Exception e) {
				log.severe("148 " + e.getMessage());
				bm = null;
			}
		}
		httpclient.getConnectionManager().shutdown();
		return bm;
	}
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("captchaurl", mCaptchaUrl);

		} catch (Exception e) {
			log.severe("161 " + e.getMessage());
		}
	}
}
