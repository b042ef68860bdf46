package com.alrozo.android.photo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.alrozo.android.Alrozo;
import com.alrozo.android.data.MediaInfo;
import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gets a Flickr auth token through the frob and browser flow, then hands the picture to
 * PostToFlickrService. Request codes: 1 is the please-authorize dialog, 2 is the browser, 3 is the
 * did-you-authorize dialog.
 */
public class PostToFlickrActivity extends Activity {

	final private DefaultHttpClient client = new DefaultHttpClient();
	private HttpResponse response = null;

	private String mPictureFileName;
	private String mPictureComment;
	private String mPictureTitle;
	private String mFrob;
	private String mAuthToken;
	private String mFlickrUserId;
	private String mFlickrUserName;
	private String mError;

	/**
	 * Prepended to every signature string in the getApiSig helpers below.
	 */
	static final String SHARED_SECRET = "YOUR_FLICKR_SHARED_SECRET";
	static final String API_KEY = "YOUR_FLICKR_API_KEY";

	// logger 
	final AlrozoLogger log = AlrozoLogger.getLogger();

	
	private final int SEVERE_ERROR = 1;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);

		// get auth token from settings
		mAuthToken = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
				.getString("flickrauthtoken", null);

		// Moves a token kept under the older "authtoken" key to "flickrauthtoken". Removing the
		// old key means this runs at most once.
		if (mAuthToken == null && // old way
				getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
				.getString("authtoken", null) != null
				&& getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
				.getString("authtoken", null).length() > 0) {
			mAuthToken = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
			.getString("authtoken", null);

			SharedPreferences.Editor e = getSharedPreferences(
					"AlrozoPreferences", Activity.MODE_PRIVATE).edit();
			e.putString("flickrauthtoken", mAuthToken);
			e.remove("authtoken");
			e.commit();
		}

		// get the flickr user id and user name from preferences
		mFlickrUserId = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
		.getString("flickruserid", null);
		mFlickrUserName = getSharedPreferences("AlrozoPreferences",
				MODE_PRIVATE).getString("flickrusername", null);

		if (savedInstanceState != null) {
			mPictureFileName = savedInstanceState.getString("picturefilename");
			mPictureComment = savedInstanceState.getString("picturecomment");
			mPictureTitle = savedInstanceState.getString("picturetitle");
			mFrob = savedInstanceState.getString("frob");
		} else if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			mPictureFileName = (String) this.getIntent().getExtras()
			.get("picturefilename");
			mPictureComment = (String) this.getIntent().getExtras()
			.get("picturecomment");
			mPictureTitle = (String) this.getIntent().getExtras()
			.get("picturetitle");
		}

		// The frob is read from preferences if saved state lacks it. startAuthenticate stores it
		// there before opening the browser, so it survives the process being killed.
		if (mFrob == null) {
			mFrob = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
			.getString("frob", null);
		}

		boolean authorizing = getSharedPreferences("AlrozoPreferences",
				MODE_PRIVATE).getBoolean("flickr_auth_goingon", false);
		// The flag is still true if the activity was killed while the user was in the browser.
		// Asking whether authorization finished avoids fetching a new frob.
		if (authorizing) { // we could be authorizing now, GUI has been killed
			// see if we are currently trying to authorize
			authCompletionDialog();
		} else if (mAuthToken == null) { // log in dialog with user to get
			// authentication
			tellUserAuthenticate();
		} else { // we have auth token
			// Flickr is asked over the network, which the UI thread may not use
			new Thread() {
				public void run() {

					if (mFlickrUserId == null) { // we don't have flickr user id, may
						// have old token
						getFlickrUserId();

						if (mFlickrUserId == null && mError != null) {

							// A rejected token keeps the picture as a record with action 3, and the user
							// is sent through authorization again; the picture is posted after it.
							if (mError.toLowerCase().startsWith("invalid auth")) {
								savePictureInDb(3);
								tellUserAuthenticate();
								return;
							}

						}
					}
					// post the picture

					postPictureInService();
				}
			}.start();
		}

	}

	private void savePictureInDb(int action) {
		String lat = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
		.getString("latitude", "");
		String lon = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE)
		.getString("longitude", "");

		// 999 is outside any valid latitude or longitude, so it marks a missing position.
		double latd = 999;
		double lond = 999;

		if (lat != null && lat.length() > 0) {
			latd = Double.parseDouble(lat);
		}

		if (lon != null && lon.length() > 0) {
			lond = Double.parseDouble(lon);
		}

		// save the picture file name in case we don't get an authentication
		// token this time around

		PostMediaDbAdapter pmd = new PostMediaDbAdapter(this);
		pmd.open();
		pmd.createNew("flickr", mPictureFileName, mPictureTitle,
				mPictureComment, "", getSharedPreferences("AlrozoPreferences",
						MODE_PRIVATE).getString("hashtag", ""), true, latd,
						lond, "", "", action);
		pmd.close();

	}

	private void postPictureInService() {

		log.fine("126 post picture in service ");
		
		SharedPreferences.Editor editor = getSharedPreferences(
				"AlrozoPreferences", Activity.MODE_PRIVATE).edit();

		// The flag is cleared first, so a later launch does not ask about an authorization that
		// has already finished.
		editor.putBoolean("flickr_auth_goingon", false);

		editor.commit();

		// if there is a database record where we don't have the auth token, we
		// can assume that this is from the database,
		// so the user just authenticated
		PostMediaDbAdapter pmd = new PostMediaDbAdapter(this);
		pmd.open();

		try {

			// An action 3 record is a picture saved while the token was invalid. Setting it to
			// action 0 hands it to the service.
			MediaInfo mediainfo = pmd.fetchOne(3);

			if (mediainfo != null) {
				// put this back in database with action 0
				pmd.update(getResources()
						.getString(R.string.flickr), mediainfo
						.getMediaFileName(), 0, mediainfo.getMediaUrl());
			} else if (mPictureFileName != null) {
				savePictureInDb(0);
				editor.putString("flickrauthtoken", mAuthToken);
				editor.putString("flickruserid", mFlickrUserId);
				editor.commit();
			} else {
				log.severe("No picture file name and no authencticating user, error");
			}
		} catch (Exception e) {
			log.severe(e.getMessage());
		} finally {
			pmd.close();
		}

		// Create a new service intent
		Intent intent = new Intent(this, PostToFlickrService.class);

		// pass in the auth token
		if (mAuthToken != null) {
			intent.putExtra("flickrauthtoken", mAuthToken);
		}

		// pass in flickr user id
		if (mFlickrUserId != null) {
			intent.putExtra("flickruserid", mFlickrUserId);
		}

		try {
			// Bind to service
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			log.severe("153 " + e.getMessage());
		}

		// Returns 13 straight after binding; the upload does not finish first.
		returnResult(13);

	}

	// Connect to the service object, cleanup
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// nothing to do when calling in here
		}

		public void onServiceDisconnected(ComponentName className) {
			// nothing to do when calling in here
		}
	};

	public void onDestroy() {
		super.onDestroy();
		// unbindService throws if this activity never bound, which happens when it finishes before
		// postPictureInService runs.
		setProgressBarIndeterminateVisibility(true);
		// Detach our existing connection.
		try {
			unbindService(mConnection);
		} catch (Exception e) {
			log.severe(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 7 is cancel and 13 is OK, the codes MessageActivity returns here.
		case 3:
			if (resultCode == 7) {

				// cancel was pressed
				SharedPreferences.Editor editor = getSharedPreferences(
						"AlrozoPreferences", Activity.MODE_PRIVATE).edit();

				editor.putBoolean("flickr_auth_goingon", false);
				editor.commit();

				Intent intent = new Intent(this, Alrozo.class);
				this.setResult(7, intent);

				finish();

			} else if (resultCode == 13) {
				// user has selected ok from the authorization dialog; the token is asked over the
				// network, not on the UI thread
				new Thread() {
					public void run() {
						continueAuthentication();
					}
				}.start();
			}

			break;
		// Any result from the please-authorize dialog starts the browser flow.
		case 1: {
			// the frob is asked over the network, not on the UI thread
			new Thread() {
				public void run() {
					startAuthenticate();
				}
			}.start();
		}
		break;
		case 2: {

			// browser has returned
			authCompletionDialog();

		}
		break;
		}

	}

	private void continueAuthentication() {
		// user has been authenticated, let's get auth token
		// put the auth token and flickr user id in preferences

		mAuthToken = getToken();

		// Also sets mFlickrUserName as a side effect through getUserIdString.
		mFlickrUserId = getFlickrUserId();

		// A token of 10 characters or fewer is treated as a failure. The stored token is removed
		// and the user is asked again.
		if (mAuthToken != null && mAuthToken.length() > 10) {

			SharedPreferences.Editor editor = getSharedPreferences(
					"AlrozoPreferences", Activity.MODE_PRIVATE).edit();

			editor.putString("flickrauthtoken", mAuthToken);

			if (mFlickrUserId != null && mFlickrUserId.length() > 0) {
				editor.putString("flickruserid", mFlickrUserId);
			}

			if (mFlickrUserName != null && mFlickrUserName.length() > 0) {
				editor.putString("flickrusername", mFlickrUserName);
			}

			// save the token and user id in shared preferences
			editor.commit();

			// authenticated --> post the picture
			postPictureInService();
		} else {

			SharedPreferences.Editor editor = getSharedPreferences(
					"AlrozoPreferences", Activity.MODE_PRIVATE).edit();

			editor.remove("flickrauthtoken");
			editor.commit();

			tellUserAuthenticate();
		}

	}

	private String getFlickrUserId() {

		String apiSig = getApiSigUserId();

		String getString = getResources().getString(R.string.flickr_url) + "?"
				+ "method=" + "flickr.people.getUploadStatus" + "&api_key="
				+ API_KEY + "&auth_token=" + mAuthToken + "&api_sig=" + apiSig;

		Document doc = post(getString);

		return getUserIdString(doc);

	}

	private void tellUserAuthenticate() {

		Intent messageIntent = new Intent(this, MessageActivity.class);
		messageIntent.putExtra("messagetext", getResources().getString(
				R.string.please_authorize));
		this.startActivityForResult(messageIntent, 1);

	}

	private void authCompletionDialog() {

		Intent messageIntent = new Intent(this, MessageActivity.class);
		messageIntent.putExtra("messagetext", getResources().getString(
				R.string.did_you_authorize));
		this.startActivityForResult(messageIntent, 3);

	}

	private Document post(String authString) {

		InputStream istr = null;
		Document doc = null;
		HttpEntity ent = null;
		HttpPost httpPost = new HttpPost(authString);

		try {
			// On an IOException istr stays null. getDocument then fails inside its own try and
			// returns null, so callers must handle a null Document.
			response = client.execute(httpPost);
			ent = response.getEntity();
			istr = ent.getContent();
		} catch (IOException e) {
			log.severe(e.getMessage());
		}

		doc = getDocument(istr);

		if (ent != null) {
			try {
				// Releases the connection so the shared client can run the next request.
				ent.consumeContent();
			} catch (IOException e) {
				log.severe(e.getMessage());
			}
		}

		return doc;
	}

	private Document getDocument(InputStream instr) {

		Document doc = null;

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay as nodes instead of being replaced with their text.
			factory.setExpandEntityReferences(false);

			doc = factory.newDocumentBuilder().parse(instr);
			instr.close();

		} catch (Exception e) {

			// Report error

			log.severe(e.getMessage());

		}
		return doc;
	}

	private void startAuthenticate() {

		// get the frob
		mFrob = getFrob();

		// With no frob the activity finishes with SEVERE_ERROR (1) and an "errormsg" extra.
		if (mFrob == null || mFrob.length() == 0) {
			log.severe("210; flickr: frob problem");

			Intent intent = new Intent(PostToFlickrActivity.this, Alrozo.class);
			intent.putExtra("errormsg",
					getResources().getString(R.string.flickr_auth_error));
			this.setResult(SEVERE_ERROR, intent);
			finish();
			return;
		}

		String apiSig = getApiSigLogin(mFrob);

		NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Clears earlier notifications, then posts one (id 0) that brings the user back into the
		// app after the browser.
		mNotificationMgr.cancelAll();

		Notification notf = new Notification(R.drawable.twitliiconblack32,
				"continue", 0);

		Intent messageIntent = new Intent(this, MessageActivity.class);
		messageIntent.putExtra("notificationtext", "continue");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				messageIntent, 0);

		notf = Notification.Builder.recoverBuilder(this, notf)
				.setContentTitle(getResources().getString(R.string.resume))
				.setContentText(getResources().getString(R.string.continue_with_picture))
				.setContentIntent(contentIntent).build();

		mNotificationMgr.notify(0, notf);

		// save the fact that we are now authorizing, in case user backs out and
		// comes back in
		// put the frob token there in case we need it

		SharedPreferences.Editor editor = getSharedPreferences(
				"AlrozoPreferences", Activity.MODE_PRIVATE).edit();

		// Committed before the browser opens, because this activity may be destroyed while the
		// user is there.
		editor.putBoolean("flickr_auth_goingon", true);
		editor.putString("frob", mFrob);

		editor.commit();

		// put this up in the browser
		// "http://www.flickr.com/services/auth/?api_key=[your_api_key]&perms=[perms]&frob=[frob]&api_sig=[api_sig]";

		String urlString = getResources().getString(R.string.flickr_auth_url)
		+ "?api_key=" + API_KEY + "&perms=" + "write" + "&frob="
		+ mFrob + "&api_sig=" + apiSig;

		Intent listIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(urlString));

		this.startActivityForResult(listIntent, 2);

	}

	private String getFrob() {

		String apiSig = getApiSigFrob();

		String getString = getResources().getString(R.string.flickr_url) + "?"
				+ "method=" + "flickr.auth.getFrob" + "&api_key=" + API_KEY
				+ "&api_sig=" + apiSig;

		Document doc = post(getString);

		return (getString(doc, "frob"));

	}



	private String getApiSigLogin(String frob) {

		// Parameter names and values follow in alphabetical order of name. A new parameter must be
		// placed in that order or the signature will not match.
		return getApiSig(SHARED_SECRET + "api_key" + API_KEY + "frob" + frob
				+ "perms" + "write");

	}

	private String getApiSigUserId() {

		return getApiSig(SHARED_SECRET + "api_key" + API_KEY + "auth_token" + mAuthToken
				+ "method" + "flickr.people.getUploadStatus");

	}

	private String getApiSigAuthToken() {

		return getApiSig(SHARED_SECRET + "api_key" + API_KEY + "frob" + mFrob
				+ "method" + "flickr.auth.getToken");

	}

	private String getApiSigFrob() {

		return getApiSig(SHARED_SECRET + "api_key" + API_KEY + "method"
				+ "flickr.auth.getFrob");

	}

	private String getApiSig(String unsigned) {

		String result = null;

		try {

			MessageDigest digest = MessageDigest.getInstance("MD5");
			// ISO-8859-1 maps each character to one byte. Characters outside it are replaced, so
			// the signature would then not match the request.
			digest.update(unsigned.getBytes("8859_1"));
			byte[] bResult = digest.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bResult.length; i++) {
				// 0xFF & widens the byte without sign extension, and one-digit values get a
				// leading zero. For example, -1 gives "ff" and 5 gives "05", so the 16 MD5 bytes
				// always give 32 hex characters.
				String s = Integer.toHexString(0xFF & bResult[i]);

				if (s.length() == 1) {
					sb.append('0');
				}

				sb.append(s);
			}

			result = sb.toString();

		} catch (Exception e) {
			log.severe(e.getMessage());
		}

		return result;

	}

	private String getToken() {

		String apiSig = getApiSigAuthToken();

		String getString = getResources().getString(R.string.flickr_url) + "?"
				+ "method=" + "flickr.auth.getToken" + "&api_key=" + API_KEY
				+ "&frob=" + mFrob + "&api_sig=" + apiSig;

		Document doc = post(getString);

		String token = getString(doc, "token");

		// An empty token becomes null, so callers test only for null.
		if (token == null || token.length() == 0) {
			String msg = getString(doc, "msg");
			log.severe("flickr authtoken error " + msg);
			token = null;
		}

		return token;

	}

	// in case we call getFlickrUserId, check that we don't have invalid
	// authentication
	private String getUserIdString(Document doc) {

		// An "err" element with a "msg" attribute also sets mError, which onCreate checks for
		// "invalid auth".
		String error = getString(doc, "err");

		// looking for user id
		String findtag = "user";

		// no document (the request failed) or an error message
		if (doc == null || (error != null && error.length() > 0)) {
			log.severe("643 " + error);
			return null;
		}

		NodeList nodeList = doc.getElementsByTagName(findtag);

		// iterate through nodelist
		for (int i = 0; i < nodeList.getLength(); i++) {

			// get the node
			Node n = nodeList.item(i);

			// get attribute name
			String nodeName = n.getNodeName();

			// we are interested in "user" node name
			if (nodeName.equals("user")) {

				// iterate through all the attributes in this node
				NamedNodeMap namedNodeMap = nodeList.item(i).getAttributes();

				for (int k = 0; k < namedNodeMap.getLength(); k++) {

					Node nod = namedNodeMap.item(k);

					// check attribute name
					// if we are looking for this attribute->
					if (nod.getNodeName().equals("id")) {
						// Writes the field directly, so mFlickrUserId holds the last "id"
						// attribute found.
						mFlickrUserId = nod.getNodeValue();
					}

				}

				NodeList childrenNodes = nodeList.item(i).getChildNodes();

				// loop through children to get the user name
				if (childrenNodes != null) {

					for (int j = 0; j < childrenNodes.getLength(); j++) {

						Node childNode = childrenNodes.item(j);

						if (childNode.getNodeName().equals(
						"username")) {
							mFlickrUserName = getTextFromNode(childNode);
						}
					}
				}
			}

		}
		return mFlickrUserId;
	}

	private String getString(Document doc, String findString) {
		// Returns null when doc is null or the response has an err msg, and "" when the tag is
		// absent. Names other than token, frob, photoid and err leave findtag empty, which matches
		// no element, so they return "".
		String findtag = "";
		String returnString = "";
		String error = "";

		if (doc != null) {

			if ("token".equalsIgnoreCase(findString)) {
				findtag = "auth";
			} else if ("frob".equalsIgnoreCase(findString)
					|| "photoid".equalsIgnoreCase(findString)
					|| "err".equalsIgnoreCase(findString)) {
				findtag = "rsp";
			}

		} else {
			log.severe("Document is null");
			return null;
		}

		NodeList nodeList = doc.getElementsByTagName(findtag);

		// iterate through nodelist
		for (int i = 0; i < nodeList.getLength(); i++) {

			NodeList childrenNodes = nodeList.item(i).getChildNodes();

			// loop through children to get children
			if (childrenNodes != null) {

				for (int j = 0; j < childrenNodes.getLength(); j++) {

					Node childNode = childrenNodes.item(j);

					if (childNode.getNodeName().equals("err")) {
						NamedNodeMap namedNodeMap = childrenNodes.item(j)
						.getAttributes();

						for (int k = 0; k < namedNodeMap.getLength(); k++) {

							Node nod = namedNodeMap.item(k);

							if (nod.getNodeName().equals("msg")) {
								error = nod.getNodeValue();
								log.severe("452 " + error);
								mError = error;
								return null;
							}

						}

					}

					// A later child with the same name overwrites an earlier one.
					if (childNode.getNodeName().equals(findString)) {
						returnString = getTextFromNode(childNode);
					}
				}

			}

		}

		return returnString;

	}

	private String getTextFromNode(Node textNode) {

		StringBuilder stringBuilder = new StringBuilder();

		if (textNode.hasChildNodes()) {
			NodeList list = textNode.getChildNodes();

			for (int i = 0; i < list.getLength(); i++) {
				// Joins the values of direct children only. Element children have a null value and
				// are skipped. A node with no children gives "".
				String nodeValue = list.item(i).getNodeValue();
				if (nodeValue != null) {
					stringBuilder = stringBuilder.append(list.item(i)
					.getNodeValue());
				}
			}
		}

		return stringBuilder.toString();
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			outState.putString("picturefilename", mPictureFileName);
			outState.putString("picturecomment", mPictureComment);
			outState.putString("picturetitle", mPictureTitle);

			if (mFrob != null) {
				outState.putString("frob", mFrob);
			}

		} catch (Exception e) {
			log.severe(e.getMessage());
		}
	}

	private void returnResult(int result) {
		Intent intent = new Intent(this, Alrozo.class);

		this.setResult(result, intent);
		finish();
	}

}
