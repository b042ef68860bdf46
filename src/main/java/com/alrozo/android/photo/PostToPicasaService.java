/*
 * Uploads queued pictures to Picasa Web on a background thread that starts when a client binds.
 * The thread takes the next waiting row from the PostMediaDbAdapter table, marks it in progress,
 * posts an Atom entry and the JPEG to the row's album, and then records the returned picture URL
 * or puts the row back to waiting. It recurses while a different row is waiting. A 404 leads to a
 * new album, whose id is saved in the shared preferences and used for one retry; the token and
 * user id come from the binding intent.
 */
package com.alrozo.android.photo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.alrozo.android.data.MediaInfo;
import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.IAlrozoService;
import com.alrozo.android.twitter.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Background service that uploads pictures to picasaweb.
 * 
 */
public class PostToPicasaService extends Service {
	// picture url returned by Picasaweb service
	private String mPictureUrl;

	// id of the album added when the stored one was not found; the waiting pictures go there
	private String mAlbumId;

	// object responsible for http post
	private final DefaultHttpClient client = new DefaultHttpClient();
	/**
	 * Same preferences file the activity uses; albumid and picasaauthtoken written here are read
	 * by the activity on its next start.
	 */
	private static final String PREFS_NAME = "AlrozoPreferences";
	// Picasa auth token
	private String mAuthToken;

	// picasa user id
	private String mPicasaUserId;

	final private AlrozoLogger log = AlrozoLogger.getLogger();

	protected IAlrozoService mService;

	// Binder
	@Override
	public IBinder onBind(final Intent intent) {
		// Binding is the only trigger: each onBind copies the token and user id from the intent
		// and starts a new upload thread.
		log.fine("45 onbind ");
		Bundle data = intent.getExtras();
		if (data != null) {
			mAuthToken = (String) data.get("picasaauthtoken");
			mPicasaUserId = data.getString("picasauserid");
		}

		Thread thr = new Thread() {
			@Override
			public void run() {
				int status = postPicture();
				// postPicture returns the status of its own first post, so only that post decides
				// whether an album is created; a 404 means the row's album was not found.
				if (status == 404) {
					// album not found; add new album
					mAlbumId = addAlbum();
					SharedPreferences.Editor prefs = getSharedPreferences(
							PREFS_NAME, 0).edit();
					prefs.putString("albumid", mAlbumId);
					prefs.commit();
					postPicture();
				}
			}
		};
		// One step below the creating thread's priority, so the uploads yield to it.
		thr.setPriority(thr.getPriority() - 1);
		thr.start();
		// Returning null hands the client no binder.
		return null;
	}

	/**
	 * Posts one waiting row and recurses when another row waits, so one call drains the queue. It
	 * returns this post's HTTP status, 0 if no response arrived, or -1 when nothing waits.
	 */
	public int postPicture() {
		PostMediaDbAdapter dba = new PostMediaDbAdapter(PostToPicasaService.this);
		dba.open();
		// fetch the next one to be posted; if none, exit;
		MediaInfo mediaInfo = dba.fetchOne(getResources().getString(
				R.string.picasa), 0);
		dba.close();
		// With no waiting row, -1 tells onBind there is nothing to retry.
		if (mediaInfo == null) {
			return -1;
		}
		if (mAlbumId != null) {
			mediaInfo.setAlbumId(mAlbumId);
		}
		// update database status
		dba.open();
		// Status 2 moves the row off status 0 while it uploads; the row goes back to 0 on failure.
		dba.update(getResources().getString(R.string.picasa),
				mediaInfo.getMediaFileName(), 2, mediaInfo.getMediaUrl());
		dba.close();

		File pictureFile = new File(mediaInfo.getMediaFileName());

		int httpStatus = 0;
		BasicHttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent", getResources().getString(
				R.string.alrozo));
		// this is what the multipart data looks like
		// --XXXXXXXXX
		// Content-Type: application/atom+xml

		// <entry xmlns='http://www.w3.org/2005/Atom'>
		// <title>...</title>
		// <summary>...</summary>
		// <category scheme="http://schemas.google.com/g/2005#kind"
		// term="http://schemas.google.com/photos/2007#photo"/>
		// </entry>

		// --XXXXXXXXX
		// Content-Type: image/jpeg
		// Content-Transfer-Encoding: binary

		// ...binary file bytes go here...
		String title;
		// The title falls back to the app name; getTitle must not return null.
		if (mediaInfo.getTitle().length() == 0) {
			title = getResources().getString(R.string.alrozo);
		} else {
			title = mediaInfo.getTitle();
		}
		// htmlEncode escapes &, <, > and quotes, so user text cannot break the XML.
		String xmlString = "<entry xmlns='http://www.w3.org/2005/Atom'><title>"
				+ TextUtils.htmlEncode(title)
				+ "</title>"
				+ "<summary>"
				+ TextUtils.htmlEncode(mediaInfo.getDescription())
				+ "</summary>"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\"  "
				+ "  term=\"http://schemas.google.com/photos/2007#photo\"/>"
				+ "</entry>";
		AlrozoMultipartEntity multipartEntity = new AlrozoMultipartEntity();

		// add the xml part
		AlrozoStringBody body = null;
		try {
			body = new AlrozoStringBody(xmlString, "application/atom+xml");
		} catch (UnsupportedEncodingException e) {
			log.severe(e.getMessage());
		}
		// The Atom metadata part is added before the image part, the order the layout above shows.
		multipartEntity.addPart("file", body);

		// add the filepart
		AlrozoFileBody fileBody = new AlrozoFileBody(pictureFile, "image/jpeg");
		multipartEntity.addPart("Slug", fileBody);
		log.fine("170 xml string " + xmlString);
		log.fine("170 http string "
				+ "https://picasaweb.google.com/data/feed/api/user/default/albumid/"
				+ mediaInfo.getAlbumId());
		log.fine("170 auth token present: " + (mAuthToken != null));
		// The album id comes from the row, or from mAlbumId after a new album was created.
		HttpPost httpPost = new HttpPost(
				"https://picasaweb.google.com/data/feed/api/user/default/albumid/"
						+ mediaInfo.getAlbumId());
		httpPost.setParams(params);
		httpPost.setEntity(multipartEntity);
		httpPost.addHeader("Authorization", "GoogleLogin auth=" + mAuthToken);
		HttpEntity entity = null;
		String buffer = "";
		mPictureUrl = null;
		try {

			HttpResponse response = client.execute(httpPost);
			httpStatus = response.getStatusLine().getStatusCode();
			// Any status other than 201 Created counts as a failure; the body is still read and
			// logged line by line below.
			if (httpStatus != HttpStatus.SC_CREATED) {
				log
						.severe("100; httpStatus = " + httpStatus);
				// A 403 removes the stored token, so the activity's next run signs in again
				// instead of reusing it.
				if (httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
					// clear authtoken
					SharedPreferences.Editor prefs = getSharedPreferences(
							PREFS_NAME, 0).edit();
					prefs.remove("picasaauthtoken");
					prefs.commit();
				}
			}
			entity = response.getEntity();
			InputStream in = entity.getContent();
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is, 512);

			// response example is here
			// <link rel='http://schemas.google.com/photos/2007#canonical'
			// type='application/atom+xml'
			// href='http://picasaweb.google.com/data/entry/base/user/userID/albumid/albumID/photoid/5358714297884008626'/>
			// <link rel='http://schemas.google.com/photos/2007#canonical'
			// type='application/atom+xml'
			// href='http://picasaweb.google.com/data/entry/api/user/userID/albumid/albumID/photoid/5358714297884008626'/>
			// <link rel='edit-media'
			// type='image/*'
			// href='http://lh3.google.com/feeds/photos/media/userID/albumID/5358714297884008626'/>
			// <gphoto:id>5358714297884008626</gphoto:id>

			while (buffer != null) {
				buffer = br.readLine();
				if (httpStatus != HttpURLConnection.HTTP_CREATED) {
					log.fine("Alrozo; buffer: "
							+ buffer);
				}
				if (buffer != null) {
					/* simple xml parsing; small file ... */
					if (buffer.startsWith("<?xml")) {
						StringBuilder pictureUrl = new StringBuilder(buffer);
						pictureUrl = pictureUrl.delete(0, pictureUrl
								.indexOf("photoid")
								+ 8);
						pictureUrl = pictureUrl.delete(0, pictureUrl
								.indexOf("src=")
								+ 5);
						mPictureUrl = pictureUrl.substring(0, pictureUrl
								.indexOf("'"));
					}
				}
			}

			is.close();
			br.close();
			in.close();
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (IOException e) {
			log
					.severe(e.getMessage());
			// abort releases the connection after a read failure.
			httpPost.abort();
		}

		/* Update the media table with the picture url and status */
		long rowNum = mediaInfo.getKeyRowId();
		dba.open();
		// A 201 marks the row done with status 1 and the new URL; anything else puts back status 0
		// and the row's old URL, so it waits again.
		if (httpStatus == HttpURLConnection.HTTP_CREATED) {
			log
					.fine("Alrozo; database update statuscode = "
							+ httpStatus);
			dba.update(getResources().getString(R.string.picasa),
					mediaInfo.getMediaFileName(), 1, mPictureUrl);
		} else {
			// not posted: waiting again
			dba.update(getResources().getString(R.string.picasa),
					mediaInfo.getMediaFileName(), 0, mediaInfo.getMediaUrl());
		}
		// A different row id starts another post. The same row, such as the one just put back
		// after a failure, or no row ends the recursion, so a failed row is not retried in a loop.
		mediaInfo = dba.fetchOne(getResources().getString(R.string.picasa));
		dba.close();
		if (mediaInfo != null && rowNum != mediaInfo.getKeyRowId()) {
			postPicture();
		}
		return httpStatus;
	}

	/**
	 * Posts a new album to picasaweb and returns the new album id
	 */
	public String addAlbum() {
		BasicHttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent", "alrozo");
		String buffer = "";
		String xmlString = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
				+ " <title type='text'>Alrozo pictures</title>"
				+ " <summary type='text'>Pictures uploaded by Alrozo</summary>"
				+ " <gphoto:location>Twitter</gphoto:location>"
				+ " <gphoto:access>public</gphoto:access>"
				+ " <gphoto:commentingEnabled>true</gphoto:commentingEnabled>"
				+ " <gphoto:timestamp>"
				+ GregorianCalendar.getInstance().getTimeInMillis()
				+ "</gphoto:timestamp>"
				+ " <media:group>"
				+ " <media:keywords>twitter, alrozo</media:keywords>"
				+ " </media:group>"
				+ " <category scheme='http://schemas.google.com/g/2005#kind'"
				+ " term='http://schemas.google.com/photos/2007#album'></category>"
				+ " </entry>";
		// Posted to the feed of the user id taken from the binding intent.
		String postString = "https://picasaweb.google.com/data/feed/api/user/"
				+ mPicasaUserId;

		HttpPost httpPost = new HttpPost(postString);
		httpPost.setParams(params);

		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(xmlString);
		} catch (UnsupportedEncodingException e) {
			log
					.severe(e.getMessage());
		}
		stringEntity.setContentType("application/atom+xml");
		httpPost.setEntity(stringEntity);

		httpPost.addHeader("Authorization", "GoogleLogin auth=" + mAuthToken);

		HttpEntity entity = null;
		String albumId = null;
		try {
			HttpResponse response = client.execute(httpPost);
			entity = response.getEntity();
			InputStream in = entity.getContent();
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is, 512);

			// response should contain an albumid
			while (buffer != null) {
				buffer = br.readLine();
				if (buffer != null) {
					// The same one-line parse as the activity uses: the text from 8 characters
					// past "albumid" up to the next '<'.
					if (buffer.startsWith("<?xml")) {
						StringBuilder albumIdBuf = new StringBuilder(buffer);
						albumIdBuf = albumIdBuf.delete(0, albumIdBuf
								.indexOf("albumid")
								+ 8);
						albumId = albumIdBuf.delete(albumIdBuf.indexOf("<"),
								albumIdBuf.length()).toString();
					}
				}
			}
			is.close();
			br.close();
			in.close();
			if (entity != null) {
				entity.consumeContent();
			}
			// Null is returned when no line starting with "<?xml" arrived or the request threw.
			return albumId;
		} catch (Exception e) {
			log
					.severe(e.getMessage());
			httpPost.abort();
		}
		return albumId;

	}

	/**
	 * Binder giving clients access to this service.
	 */
	public class MyBinder extends Binder {
		/**
		 * Gives in-process callers that hold a MyBinder the service instance itself.
		 */
		PostToPicasaService getService() {
			return PostToPicasaService.this;
		}
	}
}
