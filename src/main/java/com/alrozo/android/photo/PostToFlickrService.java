/*
 * Uploads queued Flickr pictures one after another on a background thread started when the service
 * is bound. Each pass takes the oldest NOT_POSTED row for Flickr from PostMediaDbAdapter, marks it
 * POSTING, and sends a signed multipart upload. On success it marks the row POSTED with the
 * photo's page URL. The loop stops at the first pass that finds nothing or gets no photo id.
 */
package com.alrozo.android.photo;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.alrozo.android.Static.Static;
import com.alrozo.android.data.MediaInfo;
import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NodeList;

/**
 * Background service that uploads the pictures waiting for Flickr, signed the way
 * PostToFlickrActivity signs its calls, and marks each posted with its URL.
 */
public class PostToFlickrService extends Service {

	private static final String UPLOAD_URL = "http://api.flickr.com/services/upload/";

	// Flickr auth token and user id, handed on by PostToFlickrActivity
	private String mAuthToken;
	private String mFlickrUserId;

	final private AlrozoLogger log = AlrozoLogger.getLogger();

	@Override
	public IBinder onBind(final Intent intent) {
		Bundle data = intent.getExtras();
		if (data != null) {
			// These are read before the thread starts, so each upload uses the token and id of the
			// latest bind.
			mAuthToken = data.getString("flickrauthtoken");
			mFlickrUserId = data.getString("flickruserid");
		}
		Thread thr = new Thread() {
			@Override
			public void run() {
				// The loop continues while each upload succeeds; the first false ends the thread.
				while (postPicture()) {
					// on to the next waiting picture
				}
			}
		};
		thr.setPriority(thr.getPriority() - 1);
		thr.start();
		// No binder is given to the caller; binding only starts the work.
		return null;
	}

	/**
	 * Posts the oldest waiting picture; false when none is waiting or Flickr did not take it.
	 */
	public boolean postPicture() {
		String flickr = getResources().getString(R.string.flickr);
		PostMediaDbAdapter dba = new PostMediaDbAdapter(this);
		dba.open();
		MediaInfo mediaInfo = dba.fetchOne(flickr);
		// The row is marked before the database closes so a later pass does not pick the same
		// picture; if the upload then fails, the row stays POSTING and fetchOne(flickr) skips it.
		if (mediaInfo != null)
			dba.update(flickr, mediaInfo.getMediaFileName(), Static.POSTING, null);
		dba.close();
		if (mediaInfo == null)
			return false;

		String photoId = null;
		try {
			// the signature covers every parameter but the photo, in alphabetical order
			String[] params = { "api_key", PostToFlickrActivity.API_KEY, "auth_token", mAuthToken,
					"description", text(mediaInfo.getDescription()), "tags", text(mediaInfo.getTags()),
					"title", text(mediaInfo.getTitle()) };
			MultipartEntity entity = new MultipartEntity();
			StringBuilder unsigned = new StringBuilder(PostToFlickrActivity.SHARED_SECRET);
			// The array alternates name and value, so i steps by 2; each pair becomes a form part
			// and is appended to the signing string as name then value.
			for (int i = 0; i < params.length; i += 2) {
				entity.addPart(params[i], new AlrozoStringBody(params[i + 1], "text/plain"));
				unsigned.append(params[i]).append(params[i + 1]);
			}
			// BigInteger drops leading zero digits, so %032x pads the hex back to 32 digits; a
			// digest starting with byte 0x0a would otherwise print as "a..." instead of "0a...".
			String apiSig = String.format("%032x", new BigInteger(1, MessageDigest
					.getInstance("MD5").digest(unsigned.toString().getBytes("8859_1"))));
			entity.addPart("api_sig", new AlrozoStringBody(apiSig, "text/plain"));
			entity.addPart("photo", new AlrozoFileBody(new File(mediaInfo.getMediaFileName()), "image/jpeg"));
			HttpPost httpPost = new HttpPost(UPLOAD_URL);
			httpPost.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// <rsp stat="ok"><photoid>1234</photoid></rsp>
			NodeList ids = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(response.getEntity().getContent()).getElementsByTagName("photoid");
			// A reply with no photoid element, such as an error response, leaves photoId null.
			if (ids.getLength() > 0)
				photoId = ids.item(0).getTextContent();
		} catch (Exception e) {
			log.severe("2201 " + e.getMessage());
		}

		if (photoId == null)
			return false;
		dba.open();
		// The page URL is built from the user id passed at bind time and the returned photo id.
		dba.update(flickr, mediaInfo.getMediaFileName(), Static.POSTED,
				"http://www.flickr.com/photos/" + mFlickrUserId + "/" + photoId);
		dba.close();
		return true;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
