/*
 * Uploads one picture to Moby while showing a progress spinner, then returns to the caller.
 * onCreate records the picture in PostMediaDbAdapter as POSTING, runs upload on a worker thread,
 * and hands its URL to returnResult on the UI thread, which marks the row POSTED or passes back
 * the error. upload writes mError and returnResult reads it, always after upload has finished.
 */
package com.alrozo.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.alrozo.android.Alrozo;
import com.alrozo.android.Static.Static;
import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NodeList;

/**
 * Posts the picture to Moby with the Twitter account and records it in the media table. Returns
 * 13 when it is posted, and 1 with "errormsg" when Moby did not take it.
 */
public class PostToMobyActivity extends Activity {

	private String mPictureFileName;
	private String mPictureComment;
	private String mPictureTitle;
	private String mUserName;
	private String mPassword;
	private String mError;

	final AlrozoLogger log = AlrozoLogger.getLogger();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);

		// The intent must carry extras; without them the reads below throw.
		Bundle extras = getIntent().getExtras();
		mPictureFileName = extras.getString("picturefilename");
		mPictureComment = extras.getString("picturecomment");
		mPictureTitle = extras.getString("picturetitle");
		mUserName = extras.getString("twitterusername");
		mPassword = extras.getString("password");

		PostMediaDbAdapter dba = new PostMediaDbAdapter(this);
		dba.open();
		// Tags come from the saved hashtag preference and are empty when none is saved.
		dba.createNew(getResources().getString(R.string.moby), mPictureFileName,
				mPictureTitle, mPictureComment, "", getSharedPreferences("AlrozoPreferences", 0)
						.getString("hashtag", ""), false, 999, 999, "", "", Static.POSTING);
		dba.close();

		new Thread() {
			@Override
			public void run() {
				final String url = upload();
				// returnResult sets the result and finishes the activity, so it is posted to the
				// UI thread rather than run on the worker.
				runOnUiThread(new Runnable() {
					public void run() {
						returnResult(url);
					}
				});
			}
		}.start();
	}

	/**
	 * Uploads the picture; the media URL Moby gives it, or null.
	 */
	private String upload() {
		try {
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("action", new AlrozoStringBody("postMedia", "text/plain"));
			entity.addPart("u", new AlrozoStringBody(mUserName, "text/plain"));
			entity.addPart("p", new AlrozoStringBody(mPassword, "text/plain"));
			// A null title or description is sent as empty text.
			entity.addPart("t", new AlrozoStringBody(mPictureTitle == null ? "" : mPictureTitle, "text/plain"));
			entity.addPart("d", new AlrozoStringBody(mPictureComment == null ? "" : mPictureComment, "text/plain"));
			entity.addPart("i", new AlrozoFileBody(new File(mPictureFileName), "image/jpeg"));
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.moby_url));
			httpPost.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// <rsp><media><mediaid>..</mediaid><mediaurl>..</mediaurl></media></rsp> or <rsp><err msg=".."/></rsp>
			NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(response.getEntity().getContent()).getElementsByTagName("mediaurl");
			if (urls.getLength() > 0)
				return urls.item(0).getTextContent();
			// A parsed reply without mediaurl keeps the HTTP reason phrase as the error message.
			mError = "Moby: " + response.getStatusLine().getReasonPhrase();
		} catch (Exception e) {
			log.severe("2301 " + e.getMessage());
			// Network, parse or file errors become the message passed back to the caller.
			mError = "Moby: " + e.getMessage();
		}
		return null;
	}

	private void returnResult(String url) {
		Intent intent = new Intent(this, Alrozo.class);
		if (url != null) {
			PostMediaDbAdapter dba = new PostMediaDbAdapter(this);
			dba.open();
			// The row is matched by service and file name, so this updates the row inserted in
			// onCreate.
			dba.update(getResources().getString(R.string.moby), mPictureFileName, Static.POSTED, url);
			dba.close();
			setResult(13, intent);
		} else {
			intent.putExtra("errormsg", mError);
			// On failure, the row inserted in onCreate keeps the POSTING state.
			setResult(1, intent);
		}
		setProgressBarIndeterminateVisibility(false);
		finish();
	}
}
