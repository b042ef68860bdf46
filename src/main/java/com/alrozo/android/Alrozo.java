/*
 * Runs the main timeline screen of a microblog client: it binds to AlrozoService over AIDL, shows
 * one of several status lists read from a local database, and opens every dialog or sub-screen
 * with startActivityForResult. The service pushes changes through mCallback, and those callbacks
 * only post runnables to mHandler, which reload the matching list and refresh the adapter on the
 * UI thread. The field mTypeOfTimelineSelected decides which list the inner StatusListAdapter,
 * getStatus and getMap read, and the static pictureMap caches avatar bitmaps by screen name. Order
 * matters here: onCreate builds the handler and loads the lists, onStart binds the service, and
 * onServiceConnected posts initActivity, which pushes the server and credentials and checks them.
 * onActivityResult then routes each result by its request code.
 */
package com.alrozo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrozo.android.Static.Static;
import com.alrozo.android.data.DirectMessage;
import com.alrozo.android.data.PictureData;
import com.alrozo.android.data.Status;
import com.alrozo.android.data.TwitLocation;
import com.alrozo.android.data.TwitterList;
import com.alrozo.android.data.User;
import com.alrozo.android.db.FriendsDbAdapter;
import com.alrozo.android.db.ListsDbAdapter;
import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.db.StatusDbAdapter;
import com.alrozo.android.db.UserDbAdapter;
import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.EditBoxActivityTwoItems;
import com.alrozo.android.dialog.HashTagDialog;
import com.alrozo.android.dialog.ListMenu;
import com.alrozo.android.dialog.LoginActivity;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.dialog.PicasaCredentialsActivity;
import com.alrozo.android.dialog.SettingsMenu;
import com.alrozo.android.dialog.ShowMyProfile;
import com.alrozo.android.dialog.ShowUserActivity;
import com.alrozo.android.dialog.UISettings;
import com.alrozo.android.dialog.UserMenu;
import com.alrozo.android.lang.SetFriendLanguageActivity;
import com.alrozo.android.list.CreateList;
import com.alrozo.android.list.FriendListsMenu;
import com.alrozo.android.list.ListsRadioMenu;
import com.alrozo.android.listener.EditTextKeyListener;
import com.alrozo.android.logging.SendLogsActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.map.AlrozoMap;
import com.alrozo.android.photo.PictureCommentDialog;
import com.alrozo.android.photo.PostToFlickrActivity;
import com.alrozo.android.photo.PostToMobyActivity;
import com.alrozo.android.photo.PostToPicasaActivity;
import com.alrozo.android.photo.SettingsPhotoActivity;
import com.alrozo.android.photo.TakePictureActivity;
import com.alrozo.android.twitter.IAlrozoService;
import com.alrozo.android.twitter.IAlrozoServiceCallback;
import com.alrozo.android.twitter.R;
import com.alrozo.android.twitter.AlrozoService;
import com.alrozo.android.view.MyEditText;
import com.alrozo.android.view.AlrozoTextWatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Alrozo extends ListActivity implements AbsListView.OnScrollListener {

	// menu items
	private static final int MORE_ID = Menu.FIRST + 1;
	/**
	 * REFRESH_ID is Menu.FIRST and the other item ids are offsets from it. onCreateOptionsMenu
	 * adds these ids and onMenuItemSelected dispatches on them; REFRESH_ID opens the tweet editor.
	 */
	private static final int REFRESH_ID = Menu.FIRST;
	private static final int TIMELINE_ID = Menu.FIRST + 2;
	private static final int FOLLOW_ID = Menu.FIRST + 3;
	private static final int MEDIA_ID = Menu.FIRST + 4;
	private static final int SHOW_LISTS_ID = Menu.FIRST + 5;

	// handler messages
	private final static int DOWNLOAD_PICTURE_IDS = 50;
	/**
	 * These values go under the "action" key of a Message bundle, and the switch in
	 * mHandler.handleMessage picks its branch from them.
	 */
	private final static int UPDATE_PICTURES = 51;
	private final static int SHOW_LIST = 58;

	/**
	 * The timeline constants index mTimelineText and choose the list that the adapter, getStatus
	 * and getMap read. getStatuses walks every value from 0 to LIST, so the values must stay
	 * contiguous, start at 0 and end at LIST.
	 */
	public static final int FRIENDS_TIMELINE = 0;
	public static final int DIRECT_MESSAGES = 1;
	public static final int REPLIES = 2;
	public static final int FRIEND_MESSAGES = 3;
	public static final int MY_TWEETS = 4;
	public static final int MY_FAVORITES = 5;
	public static final int FRIEND_FAVORITES = 6;
	public static final int LIST = 7;

	/**
	 * setTitleText indexes this array by mTypeOfTimelineSelected. Positions 3 and 6 are empty
	 * because the titles for FRIEND_MESSAGES and FRIEND_FAVORITES are built from mFriendName, and
	 * LIST takes its name from preferences.
	 */
	private static final String[] mTimelineText = { "Friends timeline",
			"DMs", "@Replies", "", "My tweets", "My favorites", "", "List" };

	/**
	 * Avatar cache keyed by screen name. It is static, so it outlives a recreated activity. The
	 * UPDATE_PICTURES handler clears it once it holds more than 100 entries, and then merges in
	 * the new bitmaps.
	 */
	private static final ConcurrentHashMap<String, Bitmap> pictureMap = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * Created in onCreate without an explicit Looper, so it runs on the main thread. Every service
	 * callback and background step posts here before it touches views or lists.
	 */
	public Handler mHandler;
	/**
	 * A space-separated tag string appended to every outgoing status, reply, direct tweet and
	 * picture comment. It is stored under "hashtag" and rebuilt by request 28.
	 */
	private String mHashTagString = "";
	private boolean mShowPics = true;
	/**
	 * Static so that it survives recreation. askForCredentials sets it before it shows
	 * LoginActivity, and login results 7 and 8 clear it. While it is set, a connecting service
	 * does not post initActivity and no second login screen is opened.
	 */
	private static boolean askForCredentialsBusy = false;

	/**
	 * A new connection is made each time a picture is ready. mediaClient disconnects it once the
	 * scan completes.
	 */
	private MediaScannerConnection mMediaScannerConnection;

	private StatusListAdapter mListAdapter;

	private MyEditText mTwitStatus;

	private ListView mListView;

	private Geocoder mGeocoder;

	/**
	 * Maps each home-timeline screen name to a geocoded position. showMap clears and rebuilds it
	 * at most once per minute and passes it to the map screen.
	 */
	private final HashMap<String, TwitLocation> locationMap = new HashMap<String, TwitLocation>();

	/**
	 * Never assigned, so showMessage launches with request code 0, and the result lands in the
	 * user-menu branch of onActivityResult.
	 */
	private int ERROR;

	/**
	 * One list per timeline. Each is replaced as a whole by getFromDb, which never returns null,
	 * rather than changed in place. statusMap holds the home (friends) timeline.
	 */
	private ArrayList<Status> statusMap = new ArrayList<Status>();
	private ArrayList<Status> mMyFavoritesMap = new ArrayList<Status>();
	private ArrayList<Status> mRepliesMap = new ArrayList<Status>();
	private ArrayList<Status> mFriendsMessagesMap = new ArrayList<Status>();
	private ArrayList<Status> mFriendsFavoritesMap = new ArrayList<Status>();
	private ArrayList<Status> mMyTweetsMap = new ArrayList<Status>();
	private ArrayList<Status> mListMap = new ArrayList<Status>();
	/**
	 * Direct messages use their own type. getView wraps each one in a Status so it can share the
	 * same row layout.
	 */
	private ArrayList<DirectMessage> mDirectMessagesMap = new ArrayList<DirectMessage>();

	/**
	 * Set only by showMapInThread. While it is set, postDirectMessage leaves the progress spinner
	 * running so the map work still shows as busy.
	 */
	private boolean mShowMapBusy;

	/**
	 * Configuration.keyboard captured once in onCreate. When it is KEYBOARD_QWERTY, displayView
	 * uses the auto layout and binds the inline edit box in landscape.
	 */
	private int mTypeOfKeyboard;
	
	/**
	 * Loaded from "editboxhorizontal" and "editboxvertical". Each one forces the layout with the
	 * inline edit box in landscape or portrait.
	 */
	private boolean mEditBoxHorizontal;
	private boolean mEditBoxVertical;
	/**
	 * Set when a picture comment arrives (request 48) and cleared when the posting screen returns
	 * (request 19). It is saved with instance state, so restoreActivity starts posting again with
	 * the stored "picturefilename" if the activity was recreated in between.
	 */
	private boolean mPictureTaken = false;
	/**
	 * Selects which preference keys hold the credentials ("laconicausername"/"laconicapassword" or
	 * "username"/"password"). It also selects whether the server comes from "servername" or from
	 * the domain resource.
	 */
	private boolean mUseLaconica;

	private String myScreenName = null;
	private String mPassword = null;

	/**
	 * Central selector for the displayed list. changeTimeline sets both fields to the same value,
	 * and they are saved and restored across recreation.
	 */
	private int mTypeOfTimelineSelected = FRIENDS_TIMELINE;
	private int mTypeOfTimeLinePreviouslySelected = FRIENDS_TIMELINE;
	/**
	 * Labels shown by selectTimeline. Request 16 compares the returned text against these exact
	 * literals, so a renamed label must also change in that branch.
	 */
	private final String[] timelineMenuArray = { "Friends timeline",
			"Direct messages", "@Replies", "My tweets", "My favorites", "List" };

	/**
	 * The user whose messages or favorites are loaded. It is set before the service request and
	 * shown in the title.
	 */
	private String mFriendName;

	/**
	 * The user whose menu or profile was opened last. processUserMenu reads the real name and URL
	 * extras from it.
	 */
	private User mUser = null;

	private String mLocationName = "";

	/**
	 * Time in milliseconds when locationMap was last rebuilt. showMap skips geocoding if less than
	 * a minute has passed since then.
	 */
	private long lastShownMap = 0;

	/**
	 * Null until onServiceConnected and again after a disconnect. Call sites that check it skip
	 * the remote call while it is unbound.
	 */
	private IAlrozoService mService = null;
	/**
	 * Path of the picture being prepared. It is set by takePicture through getNewFileName, or
	 * taken from a gallery or camera content URI (requests 46 and 117). mediaClient and the
	 * posting step for request 48 read it.
	 */
	private String mMediaFilename;
	
	/**
	 * Shared logger. onCreate sets its level from the "loglevel" preference before anything else
	 * is logged.
	 */
	private final AlrozoLogger log = AlrozoLogger.getLogger();

	/**
	 * Wraps the binder and registers mCallback so the service can push updates. It then posts
	 * initActivity to the handler, so the setup runs after the binding call returns.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			log.fine("2025 service connected 1");
			mService = IAlrozoService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				log.severe("467 " + e.getMessage());
			}
			// Skipped while the login screen is showing, because result 8 of request 1 calls
			// initActivity itself once credentials exist.
			if (!askForCredentialsBusy)
				mHandler.post(mInitActivityTask);
		}

		// Only drops the reference. The callback registration ends with the binding.
		public void onServiceDisconnected(ComponentName className) {
			log.fine("1961 service disconnected");
			mService = null;
		}
	};

	/**
	 * The service calls these methods, possibly off the main thread. Each one only posts work to
	 * mHandler, mostly with a 10 ms delay, and the posted runnables reload the matching list from
	 * the database.
	 */
	private final IAlrozoServiceCallback mCallback = new IAlrozoServiceCallback.Stub() {

		public void updateFriendsTimeline() throws RemoteException {
			mHandler.postDelayed(mUpdateFriendsTimelineTask, 10);
		}

		public void updateOther() throws RemoteException {
			mHandler.postDelayed(mUpdateOtherTask, 10);
		}

		// Keeps only String elements (screen names) and sends them as a Serializable ArrayList in
		// a DOWNLOAD_PICTURE_IDS message. The handler then loads each avatar from the cache
		// directory.
		@SuppressWarnings("unchecked")
		public void updatePictures(List pictures) throws RemoteException {
			ArrayList<String> pictureNameList = new ArrayList<String>();
			for (Object object : pictures) {
				if (object instanceof String) {
					pictureNameList.add((String) object);
				}
			}
			Message message = new Message();
			Bundle data = new Bundle();
			data.putInt("action", DOWNLOAD_PICTURE_IDS);
			data.putSerializable("pics", pictureNameList);
			message.setData(data);
			mHandler.sendMessage(message);
			setProgressBarIndeterminateVisibility(true);
		}

		// Builds a screen-name-to-bitmap map from the PictureData elements and sends it as
		// UPDATE_PICTURES. The handler merges it into pictureMap and refreshes the list.
		@SuppressWarnings("unchecked")
		public void updatePictureMap(List pictures) throws RemoteException {
			ConcurrentHashMap<String, Bitmap> tempMap = new ConcurrentHashMap<String, Bitmap>();
			for (Object object : pictures) {
				if (object instanceof PictureData) {
					PictureData pd = (PictureData) object;
					tempMap.put(pd.getUserScreenName(), pd.getBitmap());
				}
			}
			Message message = new Message();
			Bundle data = new Bundle();
			data.putInt("action", UPDATE_PICTURES);
			data.putSerializable("pics", tempMap);
			message.setData(data);
			mHandler.sendMessage(message);
			setProgressBarIndeterminateVisibility(true);

		}

		// The friend name argument is not used. The posted task reads whatever is stored in the
		// "friendfavorites" table, and mFriendName was already set by updateFriendFavorites.
		public void updateFriendFavorites(String friendName)
				throws RemoteException {
			mHandler.postDelayed(mUpdateFriendFavoritesTask, 10);
		}

		public void updateFriendMessages(String friendName)
				throws RemoteException {
			mHandler.postDelayed(mUpdateFriendMessagesTask, 10);
		}

		public void updateDM() throws RemoteException {
			mHandler.postDelayed(mUpdateDMTask, 10);
		}

		public void updateList() throws RemoteException {
			mHandler.postDelayed(mUpdateListTask, 10);
		}

		public void resetProgressBar() throws RemoteException {
			mHandler.post(mProgressBarResetTask);
		}
	};

	/**
	 * The null check is needed because callbacks and fetchPictures can run before onCreate has
	 * created the adapter. This task also stops the spinner, so it doubles as the end of a load.
	 */
	private final Runnable mNotifyDatasetChangedTask = new Runnable() {
		public void run() {
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
			setProgressBarIndeterminateVisibility(false);
		}
	};

	/**
	 * Reloads only the direct messages and leaves the selected timeline as it is.
	 */
	private final Runnable mUpdateDMTask = new Runnable() {
		public void run() {
			mDirectMessagesMap = getDirectMessagesFromDb();
			mListAdapter.notifyDataSetChanged();
		}
	};

	private final Runnable mProgressBarResetTask = new Runnable() {
		public void run() {
			setProgressBarIndeterminateVisibility(false);
		}
	};

	/**
	 * Runs after the service reports that the list chosen through request 55 is loaded. It then
	 * switches to the LIST timeline so the new content is visible straight away.
	 */
	private final Runnable mUpdateListTask = new Runnable() {
		public void run() {
			mListMap = getFromDb("list");
			changeTimeline(LIST);
			mListAdapter.notifyDataSetChanged();
		}
	};

	private final Runnable mUpdateFriendsTimelineTask = new Runnable() {
		public void run() {
			getHomeTimelineFromDb();
		}
	};

	/**
	 * With no favorites it shows a toast and keeps the current timeline. Otherwise it switches to
	 * FRIEND_FAVORITES. The progress reset is posted in both cases.
	 */
	private final Runnable mUpdateFriendFavoritesTask = new Runnable() {
		public void run() {
			mFriendsFavoritesMap = getFromDb("friendfavorites");
			if (mFriendsFavoritesMap == null || mFriendsFavoritesMap.size() == 0)
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.has_no_favorites),
						Toast.LENGTH_LONG).show();
			else {
				changeTimeline(FRIEND_FAVORITES);
				mListAdapter.notifyDataSetChanged();
			}
			mHandler.post(mProgressBarResetTask);
		}
	};

	/**
	 * Same pattern as the favorites task, for the "friendmessages" table and the FRIEND_MESSAGES
	 * timeline.
	 */
	private final Runnable mUpdateFriendMessagesTask = new Runnable() {
		public void run() {
			setProgressBarIndeterminateVisibility(true);
			mFriendsMessagesMap = getFromDb("friendmessages");
			if (mFriendsMessagesMap == null || mFriendsMessagesMap.size() == 0)
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.has_no_messages),
						Toast.LENGTH_LONG).show();
			else {
				changeTimeline(FRIEND_MESSAGES);
				mListAdapter.notifyDataSetChanged();
			}
			mHandler.post(mProgressBarResetTask);
		}
	};

	/**
	 * Time of the last home-timeline reload from the database. At 0, the first onResume always
	 * reloads.
	 */
	private long mLastUpdate = 0;

	/**
	 * Reloads every list except the home timeline in one pass, then stops the spinner.
	 */
	private final Runnable mUpdateOtherTask = new Runnable() {
		public void run() {
			getMessagesFromDb();
			mHandler.post(mProgressBarResetTask);
		}
	};

	private final Runnable mSetTitleTextTask = new Runnable() {
		public void run() {
			setTitleText();
		}
	};

	/**
	 * Lets initActivity be queued on mHandler from the service connection callback.
	 */
	private final Runnable mInitActivityTask = new Runnable() {
		public void run() {
			initActivity();
		}
	};

	MediaScannerConnection.MediaScannerConnectionClient mediaClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		public void onMediaScannerConnected() {
			if (mMediaFilename != null && mMediaFilename.length() > 10) {
				String theType = "audio/*";

				if (mMediaFilename.endsWith("jpg")) {
					theType = "image/*";
				} else if (mMediaFilename.endsWith("3gpp")) {
					theType = "video/*";
				}

				mMediaScannerConnection.scanFile(mMediaFilename, theType);
			} else {
				log.severe("2743 media file name = "
								+ mMediaFilename);
			}
		}

		public void onScanCompleted(String arg0, Uri arg1) {
			mMediaScannerConnection.disconnect();
		}

	};

	/**
	 * The lists from the last showLists call, in the order ListsRadioMenu displays them. Request
	 * 55 uses its result code as an index into this list.
	 */
	private final List<TwitterList> listOfLists = new ArrayList<TwitterList>();

	/**
	 * Single dispatcher for every sub-screen, keyed by the request code its caller chose. The
	 * "user" and "url" extras are read once up front for all branches. The adapter is refreshed at
	 * the end, so this method relies on onCreate having created mListAdapter.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String user = null;
		String action = null;
		Bundle extras = null;
		String url = null;

		if (intent != null && intent.getExtras() != null) {
			extras = intent.getExtras();
			if (extras != null) {
				user = (String) extras.get("user");
				url = (String) extras.get("url");
			}
		}
		switch (requestCode) {

		// Result of the user menu opened by processUserMenu. The returned "action" is the chosen
		// label text, tested by prefix or suffix against string resources in an else-if chain, so
		// the first match wins. A label ending in s_messages, for example, never reaches the later
		// tests.
		case 0:
			if (extras != null) {
				action = (String) extras.get("action");
				if (action != null) {
					if (action.startsWith(getResources().getString(
							R.string.tweet))) {
						tweet();
					} else if (action.startsWith(getResources().getString(
							R.string.reply))) {
						sendReply(user);
					} else if (action.endsWith(getResources().getString(
							R.string.s_messages))) {
						setProgressBarIndeterminateVisibility(true);
						updateFriendMessages(user);
					} else if (action.startsWith("Retweet")) {
						String retweetId = (String) extras.get("statusid");
						retweet(retweetId);
					} else if (action.startsWith(getResources().getString(
							R.string.send_dm_to))) {
						makeDirectMessage(user);
					} else if (action.startsWith(getResources().getString(
							R.string.dm))) {
						makeDirectMessage();
					} else if (action.endsWith(getResources().getString(
							R.string.s_favorites))) {
						setProgressBarIndeterminateVisibility(true);
						updateFriendFavorites(user);
					} else if (action.startsWith(getResources().getString(
							R.string.language_settings))) {
						setFriendLanguage(user);
					} else if (action.startsWith(getResources().getString(
							R.string.stop_following))) {
						stopFollowing(user);
					} else if (action.startsWith(getResources().getString(
							R.string.view_website))) {
						viewWebsite(url, user);
					} else if (action.startsWith(getResources().getString(
							R.string.view_profile))) {
						viewProfile(user);
					} else if (action.endsWith(getResources().getString(
							R.string.favorite))) {
						toggleFavorite(extras.getString("statusid"));
					} else if (action.startsWith(getResources().getString(
							R.string.delete))) {
						deleteStatus(extras.getString("statusid"));
					} else if (action.startsWith(getResources().getString(
							R.string.view_lists))) {
						viewLists(user, 1);
					}
				}
			}
			break;

		case 1:
			// Login screen result. Result 7 means the login was dropped. If no password is stored
			// under "password" and the service is bound, the service is stopped and the activity
			// closes.
			switch (resultCode) {
			case 7:
				// user aborted login
				askForCredentialsBusy = false;
				SharedPreferences prefs = getSharedPreferences(
						"AlrozoPreferences", 0);
				if (prefs.getString("password", null) == null
						&& mService != null) {
					try {
						mService.stop();

					} catch (RemoteException e) {
						log.severe("368 "
										+ e.getMessage());
					}
					finish();
				}
				break;

			// Accepted only when both the name and the password are non-empty. They are stored
			// under the key pair for the chosen mode, the busy flag is cleared, and setup runs
			// again.
			case 8:
				String screenName = (String) extras.get("username");
				String password = (String) extras.get("password");

				if ((screenName != null && screenName.length() > 0)
						&& (password != null && password.length() > 0)) {
					myScreenName = screenName;
					mPassword = password;
					SharedPreferences.Editor e = getSharedPreferences(
							"AlrozoPreferences", 0).edit();
					if (extras.get("uselaconica") != null)
						mUseLaconica = (Boolean) extras.get("uselaconica");
					else {
						mUseLaconica = false;
					}
					if (mUseLaconica) {
						e.putString("laconicausername", myScreenName);
						e.putString("laconicapassword", mPassword);
					} else {
						e.putString("username", myScreenName);
						e.putString("password", mPassword);
					}
					e.putBoolean("uselaconica", mUseLaconica);
					e.commit();
					askForCredentialsBusy = false;

					// In Laconica mode, setup runs only when a server name is known. Otherwise
					// setLaconicaServer has opened the server editor instead.
					if (mUseLaconica) {
						if (setLaconicaServer())
							initActivity();
					} else {
						setServer(getResources().getString(R.string.domain));
						initActivity();
					}
				}
				break;
			default:
				break;
			}
			break;

		// Reply editor result. The text sent is "@" + user + " " + text + " " + tags. For example,
		// user "sam", text "hi" and tags "#x" give "@sam hi #x". With an empty tag string the text
		// keeps a trailing space.
		case 4:
			switch (resultCode) {
			case 13:
				String status = (String) extras.get("edit_text");
				if ((status != null) && (status.length() > 0)) {
					try {
						mService.updateStatus("@" + user + " " + status + " "
								+ mHashTagString);
					} catch (RemoteException e) {
						log.severe("330 "
										+ e.getMessage());
					}
				}
				break;
			default:
				break;
			}
			break;
		// Direct message editor. It is sent only when both the message text and the recipient are
		// non-empty.
		case 5:
			switch (resultCode) {
			case 13:
				if (extras != null) {
					action = (String) extras.get("edit_text");
					if ((action != null) && (action.length() > 0) && user != null
							&& user.length() > 0)
						postDirectMessage(user, action);

				}
				break;
			default:
				break;
			}
			break;
		// Follow menu result. "New friend" is the fixed first item added by follow() and opens a
		// name editor (request 32). Any other item is a suggested screen name, which is followed
		// directly.
		case 6:
			if (extras != null) {
				user = (String) extras.get("itemselected");

				if (user.equals("New friend")) {
					getNewFriendName();
				} else {
					twitterFollow(user);
				}
			}
			break;
		case 10:
			break;
		// Compared with the exact texts in timelineMenuArray. A text that matches none leaves the
		// timeline unchanged.
		case 16:
			// timeline
			if (extras != null) {

				if ("My tweets".equals(extras.getString("itemselected"))) {
					changeTimeline(MY_TWEETS);
				} else if ("My favorites".equals(extras
						.getString("itemselected"))) {
					changeTimeline(MY_FAVORITES);
				} else if ("List".equals(extras.getString("itemselected"))) {
					changeTimeline(LIST);
				} else if ("@Replies".equals(extras.getString("itemselected"))) {
					changeTimeline(REPLIES);
				} else if ("Friends timeline".equals(extras
						.getString("itemselected"))) {
					changeTimeline(FRIENDS_TIMELINE);
				} else if ("Direct messages".equals(extras
						.getString("itemselected"))) {
					changeTimeline(DIRECT_MESSAGES);
				}
			}
			break;
		// Built-in camera screen finished. The file is scanned, then the comment dialog opens; its
		// result (request 48) starts the upload.
		case 17:
			switch (resultCode) {

			case 13:
				mMediaScannerConnection = new MediaScannerConnection(this,
						mediaClient);
				mMediaScannerConnection.connect();

				getComment();
				break;
			default:
				break;
			}
			break;
		// The posting screen returned. If a Flickr authorization is still pending, the same screen
		// is opened again to continue it. Otherwise mPictureTaken is cleared so a later restore
		// does not post again, and the result code decides which message is shown.
		case 19:
			if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
					"flickr_auth_goingon", false)) {
				// continue with getting authorization
				intent = new Intent(this, PostToFlickrActivity.class);
				startActivityForResult(intent, 19);
			} else {
				mPictureTaken = false;
				switch (resultCode) {
				case 0:
					// picture aborted
					break;

				case 1:
					// picture error
					dialog(extras.getString("errormsg"));

					break;
				case 7:
					Toast.makeText(this,
							getResources().getString(R.string.picture_canceled),
							Toast.LENGTH_LONG).show();
					break;
				case 23:
					dialog(getResources().getString(
							R.string.invalid_picasa_credentials));
					break;
				default:
					break;
				}
			}
			break;

		case 20:
			// returning from help
			break;

		case 21:
			// picasa credentials
			break;

		case 23:
			// menu/where to post
			break;

		// Normalizes the tag string. For example, "foo #bar" splits into "foo" and "#bar", becomes
		// "#foo #bar " and then "#foo #bar" after trim. An empty input turns into the single "#",
		// which the length-1 check clears back to "".
		case 28:
			switch (resultCode) {
			case 13:
				String hashTagString = (String) intent.getExtras().get(
						"hashtag");
				mHashTagString = "";
				String[] hashTags = hashTagString.split(" ");
				for (String hashTag : hashTags) {
					hashTag = hashTag.trim();
					if (!hashTag.startsWith("#")) {
						hashTag = "#" + hashTag;
					}
					mHashTagString += hashTag + " ";
				}
				mHashTagString = mHashTagString.trim();
				if (mHashTagString.length() == 1)
					mHashTagString = "";
				SharedPreferences.Editor edit = getSharedPreferences(
						"AlrozoPreferences", 0).edit();
				edit.putString("hashtag", mHashTagString);
				edit.commit();
				break;
			case 14:
				// cancel
				break;
			default:
				break;
			}
			break;
		// After the UI settings screen accepts, the layout flags are read again and the view is
		// rebuilt.
		case 30:
			// ui settings
			switch (resultCode) {
			case 13:
				setUISettings();
				break;
			default:
				break;
			}
			break;
		case 31:
			break;

		// The name typed in the "Friend to follow" editor is followed when present.
		case 32:
			switch (resultCode) {
			case 13:
				if (extras != null) {
					String friendToFollow = extras.getString("edit_text");
					if (friendToFollow != null)
						twitterFollow(friendToFollow);
				}
				break;
			default:
				break;
			}
			break;
		// The user comes from the "user" extra read at the top. The language is stored in the
		// local user table.
		case 33:
			switch (resultCode) {
			case 13:
				if (extras != null) {
					String language = extras.getString("friendlanguage");
					setFriendLanguage(user, language);
				}
				break;
			default:
				break;
			}
			break;

		// The server name is stored only when Laconica mode is active, because setServer ignores
		// it otherwise.
		case 35:
			if (extras != null) {
				String serverName = extras.getString("edit_text");
				setServer(serverName);
			}
			break;

		// Map screen result 113. fetchUser makes sure a user row exists (creating a stub if
		// needed) before the profile opens.
		case 40:
			switch (resultCode) {
			case 113: // show user
				mUser = fetchUser(user);
				viewProfile(user);
				break;
			default:
				break;
			}
			break;

		// Profile screen result codes are mapped to follow-up actions: 4 opens a reply, 14 a
		// direct message, 42 the tweet editor.
		case 41:
			// return from show profile
			switch (resultCode) {
			case 4:
				sendReply(user);
				break;
			case 14:
				makeDirectMessage(user);
				break;
			case 42:
				tweet();
				break;
			case 3:
				break;

			default:
				break;
			}

			break;
		// Tweet editor result. The text is sent as status + " " + tags, without trimming.
		case 42:
			if (extras != null) {
				String status = (String) extras.get("edit_text");
				if ((status != null) && (status.length() > 0)) {
					try {
						mService.updateStatus(status + " " + mHashTagString);
					} catch (RemoteException e) {
						log.severe("314 "
										+ e.getMessage());
					}
				}
			}
			break;

		// "Tweets from" editor. The friend's messages are cleared and requested, and the timeline
		// switches at once, so it shows an empty list until the service callback reloads the
		// table.
		case 44:
			if (extras != null) {
				String friendName = extras.getString("edit_text");
				if ((friendName != null) && (friendName.length() > 0)) {
					mFriendName = friendName;
					updateFriendMessages(friendName);
					mTypeOfTimelineSelected = FRIEND_MESSAGES;
					changeTimeline(FRIEND_MESSAGES);
				}
			}
			break;

		// The splash screen has closed, so the layout is rebuilt.
		case 45:
			// splash screen
			displayView();
			break;

		// Gallery pick. The content URI is resolved to a file path through the MediaStore DATA
		// column, then the comment dialog opens.
		case 46:
			if (intent != null && intent.getData() != null) {
				Uri image = intent.getData();
				Cursor cursor = getContentResolver().query(image,
						new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				cursor.moveToFirst();
				mMediaFilename = cursor.getString(0);
				cursor.close();
				getComment();
			}
			break;

		// Media menu, matched by label text rather than position. "Take picture" goes to the
		// camera only when postPictures() finds a destination enabled; otherwise whereToPost
		// explains how to enable one.
		case 47:

			if (extras != null) {
				String itemSelected = extras.getString("itemselected");
				if (itemSelected.equals(getResources().getString(
						R.string.tweet_picture))) {
					tweetPicture();
				} else if (itemSelected.equals(getResources().getString(
						R.string.take_picture))) {
					if (postPictures())
						takePicture();
					else
						whereToPost();
				} else if (itemSelected.equals(getResources().getString(
						R.string.options))) {
					askSettingsPhoto();
				} else if (itemSelected.equals(getResources().getString(
						R.string.google_photo_credentials))) {
					askPicasaCredentials();
				}
			}
			break;

		// The comment dialog returned a title and comment. The flag is set before posting so a
		// recreation during the upload can resume it.
		case 48:
			if (extras != null) {
				mPictureTaken = true;
				String pictureComment = (String) intent.getExtras().get(
						"picturecomment");
				String pictureTitle = (String) intent.getExtras().get(
						"picturetitle");
				postPicture(mMediaFilename, pictureTitle, pictureComment);
			}
			break;

		// Lists menu result, where the code is the position of the item in the order
		// onMenuItemSelected built it. 0 shows the user's own lists (type 1), 1 shows
		// subscriptions (type 0), 2 selects a list to display, and 3 creates one.
		case 53:
			switch (resultCode) {
			case 0:
				viewLists(myScreenName, 1);
				break;
			case 1:
				viewLists(myScreenName, 0);
				break;
			case 2:
				setProgressBarIndeterminateVisibility(true);
				showLists();
				break;
			case 3:
				createList();
				break;
			}

			break;
		// create list dialog
		case 54:
			// The "public" checkbox is mapped to the mode string "public" or "private" for the
			// service.
			if (extras != null) {
				String listname = extras.getString("listname");
				boolean isPublic = extras.getBoolean("public");
				String mode = "private";
				if (isPublic)
					mode = "public";
				try {
					mService.createList(listname, mode);
				} catch (RemoteException e) {
					log.severe(e.getMessage());
				}
			}
			break;

		// show lists
		case 55:
			// The result code is an index into listOfLists, guarded only against the upper bound.
			// The list's id, name and owner are stored in preferences, where setTitleText reads
			// "listname", and then the service is asked to load that list.
			if (resultCode < listOfLists.size()) {
				TwitterList nameOfList = listOfLists.get(resultCode);
				try {
					SharedPreferences.Editor edit = getSharedPreferences(
							"AlrozoPreferences", 0).edit();
					edit.putString("listid", nameOfList.getId());
					edit.putString("listname", nameOfList.getName());
					edit.putString("listusername", nameOfList.getUser().getScreenName());
					edit.commit();
					setProgressBarIndeterminateVisibility(true);
					mService.setListSelected(nameOfList.getId());
				} catch (RemoteException e) {
					log.severe(e.getMessage());
				}
			}
			break;

		// subscribe to list
		case 56:
			// The selection is copied into a fresh ArrayList before the remote call. The spinner
			// is reset whether or not anything was sent.
			if (extras != null) {

				@SuppressWarnings("unchecked")
				ArrayList<String> listsSubscribedTo = (ArrayList<String>) extras
						.getSerializable("subscribedlists");

				if (listsSubscribedTo != null && mService != null) {
					ArrayList<String> subscriptions = new ArrayList<String>();
					for (String list : listsSubscribedTo) {
						subscriptions.add(list);
					}
					try {
						mService.subscribe(subscriptions);
					} catch (RemoteException e) {
						log.severe("816 "
								+ e.getMessage());
					}
				}
			}
			mHandler.post(mProgressBarResetTask);
			break;
		// quit dialog
		case 57:
			// Quit confirmation raised by the Back key. 13 closes the activity; in both cases the
			// layout is rebuilt.
			switch (resultCode) {
			case 13:
				finish();
				break;
			case 14:
				break;
			}
			displayView();
			break;

		// System camera result, where -1 is RESULT_OK. When the intent carries a URI, its file
		// path replaces mMediaFilename. Otherwise the path chosen in takePicture for EXTRA_OUTPUT
		// is kept. The file is then scanned and the comment dialog opens.
		case 117:
			switch (resultCode) {
			case -1:
				if (intent != null && intent.getData() != null) {
					Uri image = intent.getData();
					Cursor cursor = getContentResolver().query(image,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					cursor.moveToFirst();
					mMediaFilename = cursor.getString(0);
					log.fine("81 mediafile name is " + mMediaFilename);
					cursor.close();
				}

				try {
					mMediaScannerConnection = new MediaScannerConnection(this,
							mediaClient);
					mMediaScannerConnection.connect();
				} catch (Exception e) {
					log.severe("mediaScanner error "
							+ e.getMessage());
				}
				getComment();
				break;
			case 0:
				break;
			default:
				break;
			}

			break;

		default:
			// Reached only for codes with no case, such as 13 from dialog(). The position of
			// default among the cases does not change which branch runs.
			log.severe("964 no handling for request " + requestCode);
			break;
		// Settings menu result. Each result code stands for one menu entry.
		case 2:
			// settings menu
			switch (resultCode) {
			// Opens the login screen and, meanwhile, saves the current credentials under the
			// mode's keys and checks them with the service. A 401 answer shows a wrong-password
			// message on top.
			case 9:
				askForCredentials("");

				SharedPreferences prefs = getSharedPreferences(
						"AlrozoPreferences", 0);
				SharedPreferences.Editor e = prefs.edit();
				e.putString(mUseLaconica ? "laconicausername" : "username", myScreenName);
				e.putString(mUseLaconica ? "laconicapassword" : "password", mPassword);
				e.commit();

				if (mService != null) {
					int statusCode = -1;
					try {
						statusCode = mService.verifyCredentials(myScreenName,
								mPassword);
					} catch (RemoteException e1) {
						log.severe("Alrozo "
										+ e1.getMessage());
					}
					if (statusCode == 401)
						dialog("Twitter says: wrong username or password");
				}
				break;
			case 12:
				askUISettings();
				break;

			case 13:
				help();
				break;

			case 27:
				askHashTag();
				break;

			// Switches to Laconica mode and stores that choice. Setup runs again only when no
			// login screen is open and a server name is known.
			case 34:
				prefs = getSharedPreferences("AlrozoPreferences", 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("uselaconica", true);
				edit.commit();
				mUseLaconica = true;

				if (!askForCredentialsBusy) {
					if (setLaconicaServer())
						initActivity();
				}

				break;

			// Switches back to the default server. setServer has no effect here because
			// mUseLaconica is already false when it runs.
			case 36:
				prefs = getSharedPreferences("AlrozoPreferences", 0);
				edit = prefs.edit();
				edit.putBoolean("uselaconica", false);

				edit.commit();

				mUseLaconica = false;

				setServer(getResources().getString(R.string.domain));

				break;

			case 37:
				askLaconicaServer();
				break;

			case 38:
				showMyProfile();
				break;

			case 40:
				setProgressBarIndeterminateVisibility(true);
				showMap();
				break;

			case 43:
				makeDirectMessage();
				break;

			case 44:
				tweetsFrom();
				break;
			}
			break;
		}
		// Runs after every branch so that any change to a list or a timeline is drawn.
		mListAdapter.notifyDataSetChanged();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the window feature is requested before any content view, then the upgrade
		// steps, log level, handler and preferences are set up before the lists are loaded. Any
		// exception is logged frame by frame and error dialog 1 is shown.
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			// upgrade?
			int orgVersion = getSharedPreferences("AlrozoPreferences", 0).getInt(
					"currentversion", 0);
			// Runs once per new version_code. The stored "currentversion" is updated first, and
			// when the stored value is below 43 the media, user and friends databases are reset. A
			// fresh install reads 0, so it takes this path.
			if (getResources().getInteger(R.integer.version_code) > orgVersion) {
				log.fine("version update "
						+ getSharedPreferences("AlrozoPreferences", 0).getInt(
								"current_version", 0) + " to "
						+ getResources().getInteger(R.integer.version_code));
				SharedPreferences.Editor e = getSharedPreferences(
						"AlrozoPreferences", 0).edit();
				e.putInt("currentversion", getResources().getInteger(
						R.integer.version_code));
				e.commit();
				if (orgVersion < 43) {
					PostMediaDbAdapter mDb = new PostMediaDbAdapter(this);
					mDb.open();
					mDb.reset();
					mDb.close();

					UserDbAdapter uDb = new UserDbAdapter(this);
					uDb.openForWrite();
					uDb.initDB();
					uDb.close();
					FriendsDbAdapter fDb = new FriendsDbAdapter(this);
					fDb.openForWrite();
					fDb.initDB();
					fDb.close();
				}
				// A value of -1 means no install date was stored yet. It is written once through
				// the same editor.
				if (getSharedPreferences("AlrozoPreferences", 0).getLong(
						"installationdate", -1) == -1) {
					e.putLong("installationdate",
							GregorianCalendar.getInstance().getTimeInMillis());
					e.commit();
				}
			}
			// "errors" maps to SEVERE, "debug" to FINE, and any other value turns logging off.
			String logSetting = getSharedPreferences("AlrozoPreferences", 0)
					.getString("loglevel", "errors");
			if (logSetting.equals("errors"))
				log.setLevel(Level.SEVERE);
			else if (logSetting.equals("debug"))
				log.setLevel(Level.FINE);
			else
				log.setLevel(Level.OFF);

			// Runs on the main thread. It handles the three actions that callbacks and viewLists
			// send in Message bundles.
			mHandler = new Handler() {

				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					int action = b.getInt("action");
					String friendName = null;
					Serializable o;

					switch (action) {
					// Loads each named avatar from the file cache. The spinner is switched off
					// again when the work is done.
					case DOWNLOAD_PICTURE_IDS:
						// get the ids (screen names) from the list and load
						// the cached pictures
						o = b.getSerializable("pics");
						if (o != null && o instanceof ArrayList<?>) {
							setProgressBarIndeterminateVisibility(true);
							fetchPictures((ArrayList<String>) o);
						} else {
							log.severe("no screenNames in pictures list");
						}
						setProgressBarIndeterminateVisibility(false);
						break;

					case UPDATE_PICTURES:
						o = b.getSerializable("pics");
						// update local map and notify data set changed
						if (o instanceof ConcurrentHashMap) {
							ConcurrentHashMap<String, Bitmap> picMap = (ConcurrentHashMap<String, Bitmap>) o;
							// Clearing the whole cache once it grows past 100 entries keeps memory
							// bounded. Rows whose avatar was dropped load it again from file in
							// getView.
							if (pictureMap.size() > 100)
								pictureMap.clear();
							pictureMap.putAll(picMap);
							mHandler.post(mNotifyDatasetChangedTask);
						} else {
							log.severe("picture list is not a picture list");
						}
						setProgressBarIndeterminateVisibility(false);
						break;

					// Lets viewLists return before the remote list fetch runs on a later turn of
					// the handler.
					case SHOW_LIST:
						friendName = b.getString("friendname");
						if (friendName != null) {
							viewListsInTask(b.getString("friendname"),
									b.getInt("type"));
						}
						setProgressBarIndeterminateVisibility(false);
						break;
					default:
						break;
					}
				}
			};
			// The credentials are read from the key pair of the mode chosen last, so the Twitter
			// and Laconica logins are kept apart.
			mTypeOfKeyboard = this.getResources().getConfiguration().keyboard;

			SharedPreferences prefs = getSharedPreferences("AlrozoPreferences", 0);
			mEditBoxHorizontal = prefs.getBoolean("editboxhorizontal", false);
			mEditBoxVertical = prefs.getBoolean("editboxvertical", false);
			mLocationName = prefs.getString("locationname", "");
			mUseLaconica = prefs.getBoolean("uselaconica", false);
			if (mUseLaconica) {
				myScreenName = prefs.getString("laconicausername", null);
				mPassword = prefs.getString("laconicapassword", null);
			} else {
				myScreenName = prefs.getString("username", null);
				mPassword = prefs.getString("password", null);
			}
			mHashTagString = prefs.getString("hashtag", "");
			mShowPics = prefs.getBoolean("showpicturesinportraitview", true);

			// Static flag, so the splash screen shows once per process and not after a rotation.
			// Its result (request 45) rebuilds the view.
			if (Static.firstStart) {
				Static.firstStart = false;
				final Intent intent = new Intent(this, Splash.class);
				startActivityForResult(intent, 45);
			}

			// The adapter must exist before the lists load, because getHomeTimelineFromDb and
			// getMessagesFromDb refresh it. After a rotation the lists come from the saved bundle
			// instead of the database.
			if (savedInstanceState == null) {
				mListAdapter = new StatusListAdapter(this);

				setListAdapter(mListAdapter);
				getHomeTimelineFromDb();
				getMessagesFromDb();
				displayView();
				setSelection(0);

				mListAdapter.notifyDataSetChanged();
			} else {
				// on orientation change
				restoreActivity(savedInstanceState);
			}
			// A pending Flickr authorization is resumed on every creation until the posting screen
			// clears the flag.
			if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
					"flickr_auth_goingon", false)) {
				// continue with getting authorization
				Intent i = new Intent(this, PostToFlickrActivity.class);
				startActivityForResult(i, 19);
			}
		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe( e.getClassName() + ";"
						+ e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * Reloads every list except the home timeline. Each getFromDb call also loads the avatars of
	 * the authors it read.
	 */
	private void getMessagesFromDb() {
		mMyTweetsMap = getFromDb("mytweets");
		mListMap = getFromDb("list");

		mRepliesMap = getFromDb("replies");
		mMyFavoritesMap = getFromDb("favorites");
		mFriendsFavoritesMap = getFromDb("friendfavorites");
		mFriendsMessagesMap = getFromDb("friendmessages");
		mDirectMessagesMap = getDirectMessagesFromDb();
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Resets "showmap" so the next onStart does not reopen the map automatically.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor e = getSharedPreferences("AlrozoPreferences", 0)
				.edit();
		e.putBoolean("showmap", false);
		e.commit();
	}

	/**
	 * Rebuilds the layout for the current orientation and settings. The typed text is saved before
	 * setContentView, which creates a new edit box, and put back afterwards. For example, with
	 * mEditBoxVertical set in portrait the edit-box layout is used; on a QWERTY device in portrait
	 * the auto layout is used without binding the box.
	 */
	private void displayView() {
		String saveTwitStatus = "";
		if (mTwitStatus != null)
			saveTwitStatus = mTwitStatus.getText().toString();

		int orientation = getResources().getConfiguration().orientation;

		if ((mEditBoxHorizontal && orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| (mEditBoxVertical && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			setContentView(R.layout.twit_timeline_list_editbox);
			mTwitStatus = (MyEditText) findViewById(R.id.status);
			mTwitStatus.addTextChangedListener(new AlrozoTextWatcher(
					mTwitStatus, this));
			mTwitStatus.setListener(new MyTextKeyListener());
		} else if (mTypeOfKeyboard == Configuration.KEYBOARD_QWERTY) {
			setContentView(R.layout.twit_timeline_list_auto);

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mTwitStatus = (MyEditText) findViewById(R.id.status);
				mTwitStatus.addTextChangedListener(new AlrozoTextWatcher(
						mTwitStatus, this));
				mTwitStatus.setListener(new MyTextKeyListener());
			}
		} else {
			setContentView(R.layout.twit_timeline_list);
		}

		if (mTwitStatus != null) {
			mTwitStatus.setText(saveTwitStatus);
			mTwitStatus.requestFocus();
		}

		mListView = getListView();
		mListView.setOnScrollListener(this);
		setTitleText();

		mHandler.post(mProgressBarResetTask);
		setSelection(0);
	}

	/**
	 * Builds the window title for the selected timeline and adds the location when one is set. For
	 * example, FRIEND_MESSAGES with mFriendName "sam" and location "Oslo" gives "sam's messages @
	 * Oslo".
	 */
	private void setTitleText() {
		String titleText;
		if (mTypeOfTimelineSelected == FRIEND_MESSAGES)
			titleText = mFriendName + "'s messages";
		else if (mTypeOfTimelineSelected == FRIEND_FAVORITES)
			titleText = mFriendName + "'s favorites";
		else if (mTypeOfTimelineSelected == LIST) {
			titleText = "List "
					+ getSharedPreferences("AlrozoPreferences", 0).getString(
							"listname", "");
		} else
			titleText = mTimelineText[mTypeOfTimelineSelected];
		if (mLocationName != null && mLocationName.length() > 0)
			titleText += " @ " + mLocationName;
		setTitle(titleText);
	}

	/**
	 * Saves the lists as Serializable values together with the view state, so a rotation rebuilds
	 * the screen without a database read. Errors are only logged, so a failure here never blocks
	 * the state change.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("locationname", mLocationName);
			outState.putInt("typeoftimelineselected", mTypeOfTimelineSelected);
			outState.putInt("typeoftimelinepreviouslyselected",
					mTypeOfTimeLinePreviouslySelected);
			outState.putBoolean("showpics", mShowPics);
			outState.putBoolean("picturetaken", mPictureTaken);
			if (mTwitStatus != null)
				outState.putString("status", mTwitStatus.getText().toString());

			outState.putSerializable("statuses", statusMap);
			outState.putSerializable("repliesmap", mRepliesMap);
			outState.putSerializable("friendmessages", mFriendsMessagesMap);
			outState.putSerializable("mytweets", mMyTweetsMap);
			outState.putSerializable("myfavorites", mMyFavoritesMap);
			outState.putSerializable("friendfavorites", mFriendsFavoritesMap);
			outState.putSerializable("directmessages", mDirectMessagesMap);

		} catch (Exception e) {
			log.severe("157 " + e.getMessage());
		}
	}

	/**
	 * Binds the service on every start, paired with the unbind in onStop. Each fresh connection
	 * runs initActivity again through mConnection. The map is reopened first when "showmap" is
	 * set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			if (getSharedPreferences("AlrozoPreferences", 0).getBoolean("showmap",
					false))
				showMap();
			Intent intent = new Intent(getBaseContext(), AlrozoService.class);
			log.fine("848 bind Service");
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe( e.getClassName() + ";"
						+ e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database only when the last home reload is more than five minutes old.
		// With mLastUpdate still 0, the first resume always reloads.
		if (GregorianCalendar.getInstance().getTimeInMillis() - mLastUpdate > (5 * DateUtils.MINUTE_IN_MILLIS)) {
			setProgressBarIndeterminateVisibility(true);
			mHandler.post(mUpdateFriendsTimelineTask);
			mHandler.post(mUpdateOtherTask);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mConnection != null)
			unbindService(mConnection);
	}

	/**
	 * Prepares the cache directories, loads the home timeline if it is empty, and passes server
	 * and credentials to the service. It then asks for a login when credentials are missing and
	 * otherwise checks them. A status of 200, including a 503 mapped to 200, builds the view.
	 * Other codes reset the server or reopen the login screen.
	 */
	private void initActivity() {
		try {
			// file (cache) system
			File file = new File("/scdard/alrozo/cache");
			// The parent directory is created first because File.mkdir creates only the last path
			// element.
			if (!file.exists()) {
				file = new File("/sdcard/alrozo");
				if (!file.exists())
					file.mkdir();
				file = new File("/sdcard/alrozo/cache");
				file.mkdir();
			}
			Double.parseDouble(getSharedPreferences("AlrozoPreferences", 0)
					.getString("versionnumber", "1.92"));

			if (statusMap == null || statusMap.size() == 0)
				statusMap = getFromDb("status");

			SharedPreferences prefs = getSharedPreferences("AlrozoPreferences", 0);
			String loginMessage = "";
			int status = 0;
			if (mUseLaconica) {
				myScreenName = prefs.getString("laconicausername", null);
				mPassword = prefs.getString("laconicapassword", null);
				String serverName = prefs.getString("servername",
						"identi.ca/api");
				if (serverName != null) {
					try {
						mService.setServerName(serverName, myScreenName,
								mPassword);
					} catch (RemoteException e) {
						log.severe("846 "
								+ e.getMessage());
					}
				} else if (!setLaconicaServer()) {
					return;
				}

			} else {
				myScreenName = prefs.getString("username", null);
				mPassword = prefs.getString("password", null);

				try {
					mService.setServerName(
							getResources().getString(R.string.domain),
							myScreenName, mPassword);
				} catch (RemoteException e) {
					log.severe("863 "
									+ e.getMessage());
				}
			}

			// Both values must be non-empty. Without them the login screen opens, unless one is
			// already open.
			if (myScreenName == null || myScreenName.length() == 0
					|| mPassword == null || mPassword.length() == 0) {
				if (!askForCredentialsBusy)
					askForCredentials(loginMessage);
				return;
			}

			// If the remote call fails, status stays 0 and the request falls into the default
			// branch below, which asks for a new login.
			try {
				status = mService.verifyCredentials(myScreenName, mPassword);
			} catch (RemoteException e) {
				log.severe( e.getMessage());
			}

			// a temporarily unavailable service is not treated as a login failure
			switch (status) {
			case 503:
				dialog("Twitter error: service unavailable");
				status = 200;
				break;
			default:
				break;
			}

			// On the first successful start, three toasts explain the initial download and
			// "firstinstall" is cleared so they show only once.
			if (myScreenName != null && mPassword != null && status == 200) {
				if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
						"firstinstall", true)) {
					log.fine("238 first install");
					Toast.makeText(this,
							getResources().getString(R.string.will_now_download1),
							Toast.LENGTH_LONG).show();
					Toast.makeText(this,
							getResources().getString(R.string.will_now_download2),
							Toast.LENGTH_LONG).show();
					Toast.makeText(this,
							getResources().getString(R.string.will_now_download3),
							Toast.LENGTH_LONG).show();
					setProgressBarIndeterminateVisibility(true);
					SharedPreferences.Editor e = getSharedPreferences(
							"AlrozoPreferences", 0).edit();
					e.putBoolean("firstinstall", false);
					e.commit();
				}
				displayView();
			} else {
				switch (status) {
				// -1 is a connection failure, not a login failure. In Laconica mode the stored
				// server is cleared and the service server reset, so the next setup asks for a
				// server again. Otherwise the service's HTTP error text appears in the title.
				case -1:
					String twitterMessage = getResources().getString(
							R.string.twitter);
					if (mUseLaconica) {
						twitterMessage = prefs.getString("servername",
								"identi.ca/api");
						setTitle(twitterMessage + " error");
						SharedPreferences.Editor e = prefs.edit();
						e.putString("servername", null);
						e.commit();
						try {
							mService.resetServerName();
						} catch (RemoteException e1) {
							log.severe("Alrozo "
											+ e1.getMessage());
						}
					} else {

						String httpError = null;
						try {
							httpError = mService.getHttpErrorMessage();
						} catch (RemoteException e1) {
							log.severe("Alrozo "
											+ e1.getMessage());
						}
						setTitle(twitterMessage + " " + httpError);
					}
					break;

				case 200:
				// 401 means rejected credentials, so the login screen opens with an explanatory
				// prompt.
				case 401:
					askForCredentials("Wrong password, please log in");
					break;
				// Any other status, including 0 after a failed remote call, also clears the
				// Laconica server before asking for a login.
				default:
					if (mUseLaconica) {
						String serverName = prefs.getString("servername",
								"identi.ca/api");
						SharedPreferences.Editor e = prefs.edit();
						e.putString("servername", null);
						e.commit();
						try {
							mService.resetServerName();
						} catch (RemoteException e1) {
							log.severe("Alrozo "
											+ e1.getMessage());
						}
					}
					if (!askForCredentialsBusy)
						askForCredentials(loginMessage);
					break;
				}
			}
		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe( e.getClassName() + ";"
						+ e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
		}
	}

	/**
	 * Each saved list is cast back from the bundle. If one read fails, the fields after it keep
	 * their current values and the failure is logged. The adapter and layout are rebuilt in any
	 * case, and an interrupted picture upload is started again.
	 */
	private void restoreActivity(Bundle savedInstanceState) {

		try {
			statusMap = (ArrayList<Status>) savedInstanceState
					.getSerializable("statuses");
			mRepliesMap = (ArrayList<Status>) savedInstanceState
					.getSerializable("repliesmap");
			mFriendsMessagesMap = (ArrayList<Status>) savedInstanceState
					.getSerializable("friendmessages");
			mFriendsFavoritesMap = (ArrayList<Status>) savedInstanceState
					.getSerializable("friendfavorites");
			mMyFavoritesMap = (ArrayList<Status>) savedInstanceState
					.getSerializable("myfavorites");
			mMyTweetsMap = (ArrayList<Status>) savedInstanceState
					.getSerializable("mytweets");

			mDirectMessagesMap = (ArrayList<DirectMessage>) savedInstanceState
					.getSerializable("directmessages");

			mTypeOfTimelineSelected = savedInstanceState
					.getInt("typeoftimelineselected");
			mTypeOfTimeLinePreviouslySelected = savedInstanceState
					.getInt("typeoftimelinepreviouslyselected");
			mShowPics = savedInstanceState.getBoolean("showpics");
			mPictureTaken = savedInstanceState.getBoolean("picturetaken");
		} catch (Exception e) {
			log.severe("906 " + e.getMessage());
		}
		try {
			mListAdapter = new StatusListAdapter(this);

			setListAdapter(mListAdapter);
			displayView();
			if (mPictureTaken)
				postPicture(getSharedPreferences("AlrozoPreferences", 0)
						.getString("picturefilename", null), "Alrozo",
						"picture posted");
		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe( e.getClassName() + ";"
						+ e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
		}

	}

	/**
	 * Flips the flag on the row's Status first so the star changes at once, then sends the new
	 * state to the service. The position is relative to the selected timeline.
	 */
	private void setFavorite(int position, int longClick) {
		Status status = getStatus(position);
		if (status != null) {
			boolean isFavorite = status.isFavorited();
			status.setFavorited(!isFavorite);
			mListAdapter.notifyDataSetChanged();
			if (mService != null) {
				try {
					mService.setFavorited(status.getId(), status.isFavorited());
				} catch (RemoteException e) {
					log.severe("2390 "
							+ e.getMessage());
				}
			} else {
				log.severe("AlrozoService/2382 mService = null");
			}
		} else
			log.severe("1474 status should not be null");

	}

	/**
	 * Maps a row position to a Status in the selected list. DIRECT_MESSAGES has no case and
	 * returns null, which is why processUserMenu handles direct messages separately.
	 */
	private Status getStatus(int position) {
		Status status = null;
		switch (mTypeOfTimelineSelected) {
		case FRIENDS_TIMELINE:
			status = statusMap.get(position);
			break;
		case REPLIES:
			status = mRepliesMap.get(position);
			break;
		case FRIEND_MESSAGES:
			status = mFriendsMessagesMap.get(position);
			break;
		case MY_TWEETS:
			status = mMyTweetsMap.get(position);
			break;
		case MY_FAVORITES:
			status = mMyFavoritesMap.get(position);
			break;
		case FRIEND_FAVORITES:
			status = mFriendsFavoritesMap.get(position);
			break;
		case LIST:
			status = mListMap.get(position);
		}
		return status;
	}

	/**
	 * Collects the row's user, text, id and favorite flag and opens UserMenu with request 0. Type
	 * MY_TWEETS targets the retweeter, looked up or created as a stub by fetchUser; every other
	 * type targets the status author. Deleting is offered in the direct message list or when the
	 * screen name matches the logged-in one, ignoring case.
	 */
	private void processUserMenu(int position, int longClick, int type) {
		try {
			User user;
			String userName;
			String statusId;
			String textString;
			boolean isFavorited = false;

			if (mTypeOfTimelineSelected == DIRECT_MESSAGES) {
				userName = mDirectMessagesMap.get(position).getSender()
						.getScreenName();
				textString = mDirectMessagesMap.get(position).getText();
				statusId = mDirectMessagesMap.get(position).getId();
				mUser = mDirectMessagesMap.get(position).getSender();
			} else {
				Status status = getStatus(position);
				if (status != null) {
					isFavorited = status.isFavorited();
					textString = status.getText();
					statusId = status.getId();
					if (type == MY_TWEETS) {
						// menu for the user who retweeted the status
						userName = status.getRetweetedBy();
						user = fetchUser(userName);
						mUser = user;
					} else {
						user = status.getUser();
						mUser = user;
						userName = mUser.getScreenName();
					}
				} else {
					log.severe("1546 status should not be null");
					return;
				}
			}

			Intent i = new Intent(this, UserMenu.class);
			if ((mTypeOfTimelineSelected == DIRECT_MESSAGES)
					|| userName.equalsIgnoreCase(myScreenName))
				i.putExtra("candelete", true);
			else
				i.putExtra("candelete", false);

			i.putExtra("type", type);
			i.putExtra("longclick", longClick);

			if (mUser != null) {
				i.putExtra("user_real_name", mUser.getName());

				i.putExtra("url", mUser.getUrl());
			}

			i.putExtra("isfavorited", isFavorited);
			i.putExtra("friendlanguage", getFriendLanguage(userName));
			i.putExtra("statusid", statusId);
			i.putExtra("timeline", mTypeOfTimelineSelected);
			i.putExtra("user", userName);
			i.putExtra("text", textString);
			startActivityForResult(i, 0);
		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe( e.getClassName() + ";"
						+ e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
		}
	}

	private void sendReply(String user) {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("user", user);
		i.putExtra("title", "@Reply to ");
		startActivityForResult(i, 4);
	}

	/**
	 * Opens the editor for a new status. Its result is request 42.
	 */
	private void tweet() {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("title", "Tweet!");
		startActivityForResult(i, 42);
	}

	/**
	 * Direct message editor with the recipient filled in. The result is request 5, which needs
	 * both the recipient and the text.
	 */
	private void makeDirectMessage(String user) {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("user", user);
		i.putExtra("title", "DM to ");
		startActivityForResult(i, 5);
	}

	/**
	 * Variant without a recipient. The two-field editor is expected to return both values as
	 * request 5.
	 */
	private void makeDirectMessage() {
		Intent i = new Intent(this, EditBoxActivityTwoItems.class);
		i.putExtra("title", "DM to ");
		startActivityForResult(i, 5);
	}

	/**
	 * Asks for a screen name. Request 44 then loads that user's messages into the FRIEND_MESSAGES
	 * timeline.
	 */
	private void tweetsFrom() {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("title", "Tweets from: ");
		startActivityForResult(i, 44);
	}

	/**
	 * Opens the system image picker. The chosen URI comes back as request 46.
	 */
	private void tweetPicture() {
		try {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");

			startActivityForResult(i, 46);
		} catch (Exception e) {
			showMessage("1504 " + e.getMessage());
		}
	}

	/**
	 * URLs of 6 characters or fewer, an empty one for example, are treated as missing and produce
	 * a message instead of a browser launch.
	 */
	private void viewWebsite(String urlString, String user) {
		if (urlString != null && urlString.length() > 6) {
			Uri uri = Uri.parse(urlString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
			dialog(user + " doesn't seem to have a web site");
		}
	}

	private void viewProfile(String user) {
		Intent intent = new Intent(this, ShowUserActivity.class);
		intent.putExtra("userscreenname", user);
		startActivityForResult(intent, 41);
	}

	/**
	 * Appends the tags and trims the result, so with no tags "hi" is sent as "hi" with no trailing
	 * space. The box is cleared even when the remote call fails.
	 */
	private void sendStatus() {
		String string = mTwitStatus.getText().toString();
		if (string.length() > 0) {
			string = (string + " " + mHashTagString).trim();

			try {
				mService.updateStatus(string);
			} catch (RemoteException e) {
				log.severe("1298 " + e.getMessage());
			}
			mTwitStatus.setText("");
		}
	}

	/**
	 * Adds the six items in display order, then assigns each icon by looking the item up by id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, R.string.menu_tweet);
		menu.add(0, TIMELINE_ID, 0, R.string.menu_timeline);
		menu.add(0, SHOW_LISTS_ID, 0, R.string.show_lists);
		menu.add(0, FOLLOW_ID, 0, R.string.menu_follow);
		menu.add(0, MEDIA_ID, 0, R.string.menu_media);
		menu.add(0, MORE_ID, 0, R.string.menu_more);

		menu.findItem(REFRESH_ID).setIcon(R.drawable.tweet);
		menu.findItem(MEDIA_ID).setIcon(R.drawable.media);
		menu.findItem(FOLLOW_ID).setIcon(R.drawable.follow);
		menu.findItem(TIMELINE_ID).setIcon(R.drawable.timelines);
		menu.findItem(SHOW_LISTS_ID).setIcon(R.drawable.lists);
		menu.findItem(MORE_ID).setIcon(R.drawable.more);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		ArrayList<String> lists;
		switch (item.getItemId()) {
		case REFRESH_ID:
			tweet();
			break;
		case TIMELINE_ID:
			selectTimeline();
			break;

		// Item order here must match the result codes 0 to 3 handled by request 53.
		case SHOW_LISTS_ID:
			intent = new Intent(this, ListMenu.class);
			lists = new ArrayList<String>();
			lists.add(getResources().getString(R.string.show_lists));
			lists.add(getResources().getString(R.string.subscribed_lists));
			lists.add(getResources().getString(R.string.select_list));
			lists.add(getResources().getString(R.string.create_list));
			intent.putExtra("items", lists);
			startActivityForResult(intent, 53);
			break;
		case FOLLOW_ID:
			follow();
			break;

		case MEDIA_ID:
			media();
			break;

		case MORE_ID:
			doSettings();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Builds the media menu. The Google credentials entry appears only when "posttopicasa" is set.
	 * Request 47 matches the returned label text, so the order here does not matter.
	 */
	private void media() {
		Intent i = new Intent(this, ListMenu.class);
		ArrayList<String> alternatives = new ArrayList<String>();

		alternatives
				.add(getResources().getString(R.string.take_picture));

		alternatives
				.add(getResources().getString(R.string.tweet_picture));

		alternatives.add(getResources().getString(R.string.options));

		if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
				"posttopicasa", false))
			alternatives.add(getResources().getString(
					R.string.google_photo_credentials));

		i.putExtra("items", alternatives);
		i.putExtra("title", getResources().getString(R.string.media));
		startActivityForResult(i, 47);
	}

	private void whereToPost() {
		Intent i = new Intent(this, MessageActivity.class);

		i.putExtra(
				"messagetext",
				"If you want to post pictures to Flickr or Google, first enable photo posting in the menu, under \"photo settings\".");
		startActivityForResult(i, 23);
	}

	private void doSettings() {
		Intent intent = new Intent(this, SettingsMenu.class);
		startActivityForResult(intent, 2);
	}

	/**
	 * "New friend" is always the first item, followed by the String suggestions from the service.
	 * The menu opens only while the service is bound, and its result is request 6.
	 */
	@SuppressWarnings("unchecked")
	private void follow() {
		List peopleToFollow = null;
		ArrayList<String> friendNames = new ArrayList<String>();
		friendNames.add("New friend");
		if (mService != null) {
			try {
				peopleToFollow = mService.getPeopleToFollow();
			} catch (RemoteException e) {
				log.severe("1725 " + e.getMessage());
			}
			for (Object object : peopleToFollow) {
				if (object instanceof String)
					friendNames.add((String) object);
			}
			Intent i = new Intent(this, ListMenu.class);
			i.putExtra("items", friendNames);
			i.putExtra(
					"title",
					getResources().getString(R.string.follow)
							+ ":");

			startActivityForResult(i, 6);
		}
	}

	private void twitterFollow(String friendToFollow) {
		try {
			mService.follow(friendToFollow);
		} catch (RemoteException e) {
			log.severe("1443 " + e.getMessage());
		}
	}

	private void stopFollowing(String userName) {
		try {
			mService.stopFollowing(userName);
		} catch (RemoteException e) {
			log.severe("1453 " + e.getMessage());
		}
	}

	/**
	 * The spinner is shown during the remote call and hidden afterwards unless a map load is
	 * running. The return value is always 0.
	 */
	private int postDirectMessage(String user, String msg) {
		setProgressBarIndeterminateVisibility(true);

		try {
			mService.postDirectMessage(user, msg);
		} catch (RemoteException e) {
			log.severe("1463 " + e.getMessage());
		}

		if (!mShowMapBusy)
			setProgressBarIndeterminateVisibility(false);
		return 0;
	}

	/**
	 * The busy flag is set before the screen opens so that service connections and setup do not
	 * open a second one. The username for the current mode is filled in and the result comes back
	 * as request 1.
	 */
	private boolean askForCredentials(String prompt) {
		// don't allow for username/password to be typed if one is already
		// visible
		askForCredentialsBusy = true;
		Intent i = new Intent(this, LoginActivity.class);
		if (mUseLaconica)
			i.putExtra(
					"username",
					getSharedPreferences("AlrozoPreferences", 0).getString(
							"laconicausername", ""));
		else
			i.putExtra(
					"username",
					getSharedPreferences("AlrozoPreferences", 0).getString(
							"username", ""));

		i.putExtra("uselaconica", mUseLaconica);

		i.putExtra("prompt", prompt);
		startActivityForResult(i, 1);
		return true;
	}

	private boolean askPicasaCredentials() {
		Intent i = new Intent(this, PicasaCredentialsActivity.class);
		startActivityForResult(i, 21);
		return true;
	}

	private void askSettingsPhoto() {
		Intent i = new Intent(this, SettingsPhotoActivity.class);
		startActivityForResult(i, 10);
	}

	private void askUISettings() {
		Intent i = new Intent(this, UISettings.class);
		startActivityForResult(i, 30);
	}

	/**
	 * Reloads the layout flags and the avatar setting, then rebuilds the view so they apply at
	 * once.
	 */
	private void setUISettings() {
		SharedPreferences prefs = getSharedPreferences("AlrozoPreferences", 0);
		mEditBoxHorizontal = prefs.getBoolean("editboxhorizontal", false);
		mEditBoxVertical = prefs.getBoolean("editboxvertical", false);
		mShowPics = prefs.getBoolean("showpicturesinportraitview", true);
		displayView();
	}

	/**
	 * When the activity receives configuration changes itself, the layout is rebuilt for the new
	 * orientation instead of recreating the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		displayView();
	}

	/**
	 * Shows a message screen with request 13, which has no case in onActivityResult, so its return
	 * is only logged.
	 */
	private void dialog(String message) {
		Intent i = new Intent(this, MessageActivity.class);
		i.putExtra("messagetext", message);
		startActivityForResult(i, 13);
	}

	/**
	 * Shows the spinner and two toasts, runs showMap on a new thread, and posts a runnable that
	 * clears mShowMapBusy and the spinner when it returns.
	 */
	private void showMapInThread() {
		setProgressBarIndeterminateVisibility(true);
		mShowMapBusy = true;
		Toast.makeText(
				getBaseContext(),
				getResources().getString(R.string.show_map1),
				Toast.LENGTH_LONG).show();
		Toast.makeText(
				getBaseContext(),
				getResources().getString(R.string.show_map2),
				Toast.LENGTH_LONG).show();
		Runnable runInUIThread = new Runnable() {
			public void run() {
				mShowMapBusy = false;
				setProgressBarIndeterminateVisibility(false);
			}
		};

		new Thread() {
			@Override
			public void run() {
				showMap();
				mHandler.post(runInUIThread);
			}
		}.start();
	}

	/**
	 * The array is copied into an ArrayList because the menu receives it as an extra. The result
	 * is request 16.
	 */
	private void selectTimeline() {

		Intent i = new Intent(this, ListMenu.class);
		ArrayList<String> items = new ArrayList<String>();
		items.addAll(Arrays.asList(timelineMenuArray));
		i.putExtra("items", items);
		i.putExtra("title",
				getResources().getString(R.string.select_timeline));

		startActivityForResult(i, 16);
	}

	/**
	 * Switches timelines even when the list is empty; an empty LIST only adds a toast. The refresh
	 * and title update are posted instead of run directly, so they also work when this is called
	 * from a handler task. Showing direct messages cancels notification 14.
	 */
	private void changeTimeline(int selectedTimeline) {
		if (selectedTimeline == LIST)
			if (mListMap == null || mListMap.size() == 0)
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.no_list),
						Toast.LENGTH_LONG).show();

		mTypeOfTimelineSelected = selectedTimeline;
		mHandler.post(mNotifyDatasetChangedTask);
		mHandler.post(mSetTitleTextTask);
		mTypeOfTimeLinePreviouslySelected = mTypeOfTimelineSelected;
		if (mTypeOfTimelineSelected == DIRECT_MESSAGES) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(14);
		}
		mHandler.post(mProgressBarResetTask);
	}

	private void retweet(String micropostId) {
		try {
			mService.retweet(micropostId);
		} catch (RemoteException e) {
			log.severe("1595 " + e.getMessage());
		}
	}

	/**
	 * With "smallpics" set (the default), the system camera writes straight to a new file given as
	 * EXTRA_OUTPUT and returns request 117. Otherwise TakePictureActivity receives the file name
	 * and returns request 17.
	 */
	private void takePicture() {
		if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
				"smallpics", true)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file;
			file = new File("/sdcard/alrozo");
			try {
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) {
				log.severe("Alrozo "
								+ e.getMessage());
			}
			mMediaFilename = getNewFileName();
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(mMediaFilename).getAbsoluteFile()));

			startActivityForResult(intent, 117);
		} else {
			mMediaFilename = getNewFileName();
			log.fine("408 mediafile name is " + mMediaFilename);
			Intent intent = new Intent(this, TakePictureActivity.class);
			intent.putExtra("picturefilename", mMediaFilename);
			startActivityForResult(intent, 17);
		}
	}

	/**
	 * The destination is chosen by flags in this order: "posttoflickr", then "posttomoby", and
	 * otherwise the Picasa screen. The tags are appended to the comment and the result comes back
	 * as request 19.
	 */
	private void postPicture(String filename, String pictureTitle,
			String pictureComment) {
		if (filename != null) {
			Intent i;
			if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
					"posttoflickr", false)) {
				i = new Intent(this, PostToFlickrActivity.class);
			} else if (getSharedPreferences("AlrozoPreferences", 0).getBoolean(
					"posttomoby", false)) {
				i = new Intent(this, PostToMobyActivity.class);
			} else {
				i = new Intent(this, PostToPicasaActivity.class);
			}
			i.putExtra("picturecomment", pictureComment + " " + mHashTagString);
			i.putExtra("picturetitle", pictureTitle);
			i.putExtra("picturefilename", filename);
			i.putExtra("twitterusername", myScreenName);
			i.putExtra("password", mPassword);
			startActivityForResult(i, 19);
		}
	}

	/**
	 * Reads the body one character at a time. It returns the text only for HTTP 200; it returns
	 * null for other status codes and for errors other than SocketException.
	 */
	@SuppressWarnings("unused")
	private final String get(String url) {
		String buffer = "";
		int status = 0;
		HttpGet getReq = new HttpGet(url);
		HttpEntity entity = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setUserAgent(params, "alrozo");
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			HttpResponse response = httpClient.execute(getReq);
			entity = response.getEntity();
			status = response.getStatusLine().getStatusCode();
			InputStream in = entity.getContent();

			int l;

			while ((l = in.read()) != -1) {
				buffer = buffer + (char) l;
			}
			in.close();
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (SocketException se) {
			log.severe("1973 " + se.getMessage());
		} catch (Exception e) {
			log.severe("238 " + e.getMessage());
			return null;
		}
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				log.severe("1232 " + e.getMessage());
			}
		}

		if (status == HttpURLConnection.HTTP_OK)
			return buffer;

		return null;
	}

	/**
	 * A display orientation value of 1 selects the landscape help page. Request 20 takes no action
	 * when it returns.
	 */
	private void help() {
		String helpUrlString;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// display rotated by 90 degrees
		if (display.getOrientation() == 1)
			helpUrlString = "http://www.microblog-client.example/help/help_land.html";
		else
			helpUrlString = "http://www.microblog-client.example/help/help.html";
		Uri uri = Uri.parse(helpUrlString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivityForResult(intent, 20);
	}

	/**
	 * True when Flickr or Picasa posting is enabled, or when Moby posting is enabled outside
	 * Laconica mode.
	 */
	private boolean postPictures() {
		return getSharedPreferences("AlrozoPreferences", 0).getBoolean(
				"posttoflickr", false)
				|| getSharedPreferences("AlrozoPreferences", 0).getBoolean(
						"posttopicasa", false)
				|| (!mUseLaconica && getSharedPreferences("AlrozoPreferences",
						0).getBoolean("posttomoby", false));
	}

	private void askHashTag() {
		Intent i = new Intent(this, HashTagDialog.class);
		startActivityForResult(i, 28);
	}

	/**
	 * Returns true after passing the stored server, or the default one, to the service. It returns
	 * false only when no server name is available; in that case it opens the server editor
	 * (request 35) and the caller skips setup.
	 */
	private boolean setLaconicaServer() {
		String serverName = getSharedPreferences("AlrozoPreferences", 0)
				.getString("servername", "identi.ca/api");

		if (serverName != null) {
			try {
				mService.setServerName(serverName, myScreenName, mPassword);
			} catch (RemoteException e) {
				log.severe("1766 " + e.getMessage());
			}
			return true;

		} else {
			Intent i = new Intent(this, EditBoxActivity.class);
			i.putExtra("title", getResources().getString(R.string.statusnet)
					+ " server");
			i.putExtra("edittext", serverName);
			startActivityForResult(i, 35);
			return false;
		}
	}

	/**
	 * Always opens the server editor filled with the current server name. Request 35 stores the
	 * result.
	 */
	private void askLaconicaServer() {
		String serverName = getSharedPreferences("AlrozoPreferences", 0)
				.getString("servername", "identi.ca/api");

		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("title", getResources().getString(R.string.statusnet)
				+ " server");
		i.putExtra("edittext", serverName);
		startActivityForResult(i, 35);
	}

	/**
	 * The typed name returns as request 32 and is followed.
	 */
	private void getNewFriendName() {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("title", "Friend to follow:");
		startActivityForResult(i, 32);
	}

	/**
	 * The language screen is filled with the friend's stored language. Request 33 saves the
	 * choice.
	 */
	private void setFriendLanguage(String user) {
		Intent i = new Intent(this, SetFriendLanguageActivity.class);
		i.putExtra("user", user);
		i.putExtra("friendlanguage", getFriendLanguage(user));
		startActivityForResult(i, 33);
	}

	/**
	 * Only Laconica mode keeps a custom server, so in default mode the name is discarded.
	 */
	private void setServer(String serverName) {
		if (mUseLaconica) {
			SharedPreferences.Editor e = getSharedPreferences(
					"AlrozoPreferences", 0).edit();
			e.putString("servername", serverName);
			e.commit();
		}
	}

	/**
	 * Reads whichever list mTypeOfTimelineSelected names. getCount, getItem and getView switch on
	 * the same field, so they must stay in step whenever a timeline is added.
	 */
	private class StatusListAdapter extends BaseAdapter {
		/**
		 * Holds a row's views plus its current position. Listeners are attached once per row and
		 * read position when clicked, so recycled rows act on the item they now show.
		 */
		class ViewHolder {
			TextView retweeted;
			TextView text;

			TextView date;
			TextView user;

			ImageView star;

			ImageView picture;
			ImageView click;
			int position;
			TextView retweetedby;
			TextView retweetedat;
		}

		private final LayoutInflater mInflater;

		public StatusListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * An unknown timeline value yields 0 rows.
		 */
		public int getCount() {
			int size;
			switch (mTypeOfTimelineSelected) {
			case FRIENDS_TIMELINE:
				size = statusMap.size();
				break;
			case REPLIES:
				size = mRepliesMap.size();
				break;
			case DIRECT_MESSAGES:
				size = mDirectMessagesMap.size();
				break;
			case FRIEND_MESSAGES:
				size = mFriendsMessagesMap.size();
				break;
			case MY_FAVORITES:
				size = mMyFavoritesMap.size();
				break;
			case FRIEND_FAVORITES:
				size = mFriendsFavoritesMap.size();
				break;

			case MY_TWEETS:
				size = mMyTweetsMap.size();
				break;
			case LIST:
				size = mListMap.size();
				break;

			default:
				size = 0;
			}
			return size;
		}

		public Object getItem(int position) {
			Object o;
			switch (mTypeOfTimelineSelected) {

			case FRIENDS_TIMELINE:
				o = (Object) statusMap.get(position);
				break;

			case REPLIES:
				o = (Object) mRepliesMap.get(position);
				break;

			case DIRECT_MESSAGES:
				o = (Object) mDirectMessagesMap.get(position);
				break;

			case FRIEND_MESSAGES:
				o = (Object) mFriendsMessagesMap.get(position);
				break;

			case MY_FAVORITES:
				o = (Object) mMyFavoritesMap.get(position);
				break;

			case FRIEND_FAVORITES:
				o = (Object) mFriendsFavoritesMap.get(position);
				break;
			case MY_TWEETS:
				o = (Object) mMyTweetsMap.get(position);
				break;

			case LIST:
				o = (Object) mListMap.get(position);
				break;

			default:
				o = null;
			}
			return o;
		}

		/**
		 * Ids are list positions, so they are not stable when lists reload.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * mShowPics is read only when a row is first inflated, which picks the layout with or
		 * without an avatar. Tapping the body uses type 3, the name uses REPLIES, and the
		 * retweeter uses MY_TWEETS, which makes processUserMenu target the retweeter.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final ViewHolder rowHolder;
		

			if (convertView == null) {
				if (mShowPics)
					convertView = mInflater.inflate(
							R.layout.twit_timeline_item_pic, parent, false);
				else
					convertView = mInflater.inflate(
							R.layout.twit_timeline_item, parent, false);
				holder = new ViewHolder();

				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.user = (TextView) convertView.findViewById(R.id.user);
				holder.star = (ImageView) convertView.findViewById(R.id.star);
				holder.picture = (ImageView) convertView
						.findViewById(R.id.picture);
				holder.click = (ImageView) convertView.findViewById(R.id.click);
				holder.retweetedby = (TextView) convertView
						.findViewById(R.id.retweetedby);
				holder.retweeted = (TextView) convertView
						.findViewById(R.id.retweeted);
				holder.retweetedat = (TextView) convertView
						.findViewById(R.id.retweetedat);
				rowHolder = holder;

				View.OnClickListener clickListener = new View.OnClickListener() {

					public void onClick(View v) {
						processUserMenu(rowHolder.position, 0, 3);
						setResult(RESULT_OK);
					}
				};

				View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						processUserMenu(rowHolder.position, 1, 3);
						setResult(RESULT_OK);
						return true;
					}
				};

				View.OnClickListener userClickListener = new View.OnClickListener() {

					public void onClick(View v) {
						processUserMenu(rowHolder.position, 0, REPLIES);
						setResult(RESULT_OK);
					}
				};

				View.OnLongClickListener userLongClickListener = new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						processUserMenu(rowHolder.position, 1, REPLIES);
						setResult(RESULT_OK);
						return true;
					}
				};

				holder.user.setOnClickListener(userClickListener);
				holder.user.setOnLongClickListener(userLongClickListener);
				holder.click.setOnClickListener(clickListener);
				holder.click.setOnLongClickListener(longClickListener);
				holder.retweetedby.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						processUserMenu(rowHolder.position, 0, MY_TWEETS);
						setResult(RESULT_OK);
					}
				});
				holder.star.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						setFavorite(rowHolder.position, 0);
						setResult(RESULT_OK);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// Updated on every bind so the listeners created when the row was first inflated
			// follow recycled rows.
			holder.position = position;

			String user = "";
			if (statusMap != null) {
				Status status = null;
				switch (mTypeOfTimelineSelected) {
				case FRIENDS_TIMELINE:
					status = statusMap.get(position);
					break;
				case DIRECT_MESSAGES:
					// Direct messages are wrapped in a Status so the rest of the binding is
					// shared.
					status = new Status(mDirectMessagesMap.get(position));
					break;
				case REPLIES:
					status = mRepliesMap.get(position);
					break;
				case FRIEND_MESSAGES:
					status = mFriendsMessagesMap.get(position);
					break;
				case MY_TWEETS:
					status = mMyTweetsMap.get(position);
					break;
				case MY_FAVORITES:
					status = mMyFavoritesMap.get(position);
					break;
				case FRIEND_FAVORITES:
					status = mFriendsFavoritesMap.get(position);
					break;
				case LIST:
					status = mListMap.get(position);
					break;
				default:
					break;
				}

				// The retweet views are hidden when there is no retweeter, so a recycled row does
				// not keep another status's retweet line.
				if (status != null && status.getRetweetedBy() != null) {
					holder.retweetedby.setText(status.getRetweetedBy());
					holder.retweetedat.setText(" at "
							+ status.getRetweetedAt());
					holder.retweetedat.setVisibility(View.VISIBLE);
					holder.retweetedby.setVisibility(View.VISIBLE);
					holder.retweeted.setVisibility(View.VISIBLE);
				} else {
					holder.retweetedby.setVisibility(View.GONE);
					holder.retweetedat.setVisibility(View.GONE);
					holder.retweeted.setVisibility(View.GONE);
				}
				if (status != null) {
					User statusUser = status.getUser();

					if (statusUser != null)
						user = statusUser.getScreenName();
					if (user != null)
						holder.user.setText(user);
					else
						holder.user.setText("");

					if (status.getCreated_at() != null
							&& status.getSource() != null) {
						// In portrait, a screen name longer than 10 characters shortens the date
						// line to "date source" and drops "from" and the location. For example, a
						// 12-character name in portrait gives the short form.
						if (user.length() > 10
								&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
							holder.date.setText(status.getCreated_at()
									+ " " + status.getSource());
						else
							holder.date.setText(status.getCreated_at()
									+ " from "
									+ status.getSource()
									+ ((status.getLocation() == null) ? ""
											: " in "
													+ status.getLocation()));
					} else if (status.getCreated_at() != null) {
						holder.date.setText(status.getCreated_at());
					} else
						holder.date.setText("");

					if (status.getText() != null) {
						holder.text.setText(status.getText());
						holder.text.setTextColor(status.getColor());
					} else
						holder.text.setText("");
					// Done after the text is set so URLs in the status or in the source text
					// become tappable.
					Linkify.addLinks(holder.text, Linkify.WEB_URLS);
					Linkify.addLinks(holder.date, Linkify.WEB_URLS);

					if (status.isFavorited())
						holder.star.setImageResource(R.drawable.starfav);
					else
						holder.star.setImageResource(R.drawable.starnonfav);

					// The picture view exists only in the avatar layout. When a name is missing
					// from the cache, fetchBitmap reads it from file without storing it, and that
					// method falls back to a blank drawable, so a row stays hidden only if both
					// loads fail.
					if (holder.picture != null) {
						Bitmap bm = pictureMap.get(user);
						if (bm == null)
							bm = fetchBitmap(user);
						if (bm != null) {
							holder.picture.setVisibility(View.VISIBLE);
							holder.picture.setImageBitmap(bm);
							final ViewHolder pictureHolder = holder;

							holder.picture
									.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {
											processUserMenu(
													pictureHolder.position, 0,
													REPLIES);
											setResult(RESULT_OK);
										}
									});

							holder.picture
									.setOnLongClickListener(new View.OnLongClickListener() {
										public boolean onLongClick(View v) {
											processUserMenu(
													pictureHolder.position, 0,
													REPLIES);
											setResult(RESULT_OK);
											return true;
										}
									});

						} else {
							holder.picture.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Type 1 fetches the named user's own lists and any other type fetches subscriptions. An empty
	 * or failed fetch shows a message; otherwise FriendListsMenu shows the lists and its selection
	 * returns as request 56 for subscribing.
	 */
	private void viewListsInTask(String friendName, int type) {
		List<TwitterList> list = null;
		try {
			if (type == 1) {
				list = mService.fetchTwitterLists(friendName);
			} else {
				list = mService.fetchListSubscriptions();
			}
		} catch (RemoteException e) {
			log.severe(e.getMessage());
		}
		if (list == null || list.size() == 0) {
			Intent intent = new Intent(this, MessageActivity.class);
			if (type == 1) {
				intent.putExtra(
						"messagetext",
						friendName
								+ " "
								+ getResources().getString(
										R.string.has_no_lists));
			} else {
				intent.putExtra("messagetext", friendName
						+ " "
						+ getResources().getString(
								R.string.has_no_subscriptions));
			}
			startActivity(intent);
		} else {
			ArrayList<TwitterList> listsArray = new ArrayList<TwitterList>();
			for (Object object : list) {
				if (object instanceof TwitterList)
					listsArray.add((TwitterList) object);
			}
			Intent intent = new Intent(this, FriendListsMenu.class);
			if (type == 1)
				intent.putExtra("title", friendName
						+ getResources().getString(
								R.string.lists_title));
			else
				intent.putExtra("title", getResources().getString(
						R.string.subscriptions));
			intent.putExtra("list", listsArray);
			startActivityForResult(intent, 56);
		}
	}

	/**
	 * The comment dialog returns request 48, which starts the upload of mMediaFilename.
	 */
	private void getComment() {
		Intent i = new Intent(this, PictureCommentDialog.class);
		startActivityForResult(i, 48);
	}

	/**
	 * Message screen opened with request code ERROR.
	 */
	private void showMessage(String message) {
		Intent i = new Intent(this, MessageActivity.class);
		i.putExtra("messagetext", message);
		startActivityForResult(i, ERROR);
	}

	/**
	 * The Enter key in the inline edit box sends the typed text through sendStatus.
	 */
	private class MyTextKeyListener implements EditTextKeyListener {

		public void enterKeyPressed() {
			sendStatus();
		}

		public void otherKeyPressed() {
		}
	}

	/**
	 * Reads at most "numberoftweets" rows (24 by default) from the named table. It never returns
	 * null: a database error yields an empty list. Every author's avatar is loaded from the file
	 * cache as part of the read.
	 */
	private ArrayList<Status> getFromDb(String table) {
		ArrayList<Status> map = null;
		try {
			StatusDbAdapter db = new StatusDbAdapter(this);
			db.openForRead();
			map = db.fetch(table, getSharedPreferences(
					"AlrozoPreferences", 0).getInt("numberoftweets", 24));
			db.close();
		} catch (Exception e) {
			log.severe("2383 status db error "
					+ e.getMessage());
		}
		if (map != null) {
			ArrayList<String> pictureNames = new ArrayList<String>();
			for (Status status : map) {
				pictureNames.add(status.getUser().getScreenName());
			}
			if (pictureNames != null && pictureNames.size() > 0)
				fetchPictures(pictureNames);
			return map;
		}
		return new ArrayList<Status>();
	}
	
	/**
	 * Reads at most "numberofdirectmessages" rows, falling back to the count in the resource.
	 * Unlike getFromDb it loads no avatars.
	 */
	private ArrayList<DirectMessage> getDirectMessagesFromDb() {
		ArrayList<DirectMessage> map = null;
		try {
			StatusDbAdapter db = new StatusDbAdapter(this);
			db.openForRead();
			map = db.fetchDirectMessages(getSharedPreferences(
					"AlrozoPreferences", 0).getInt("numberofdirectmessages", getResources().getInteger(R.integer.number_of_directmessages)));
			db.close();
		} catch (Exception e) {
			log.severe("2415 dm db error "
					+ e.getMessage());
		}
		if (map != null) {
			return map;
		}
		return new ArrayList<DirectMessage>();
	}

	/**
	 * The profile comes from the local user table, not from the service. Request 39 has no case,
	 * so its return is only logged.
	 */
	private void showMyProfile() {
		Intent intent = new Intent(this, ShowMyProfile.class);

		UserDbAdapter db = new UserDbAdapter(this);
		db.openForRead();
		User me = db.fetchUser(myScreenName);
		db.close();
		intent.putExtra("profile", me);

		startActivityForResult(intent, 39);
	}

	/**
	 * Geocodes each home-timeline author's free-text location, keeping the first match, at most
	 * once per minute; within that minute the previous locationMap is reused. Entries still at
	 * 0.0/0.0 are left out. The user's own position comes from the "latitude" and "longitude"
	 * preference strings, parsed as doubles when present.
	 */
	private void showMap() {
		Intent intent = new Intent(this, AlrozoMap.class);

		Calendar now = GregorianCalendar.getInstance();
		if (mGeocoder == null) {
			mGeocoder = new Geocoder(this);
		}
		if (now.getTimeInMillis() - lastShownMap > DateUtils.MINUTE_IN_MILLIS) {
			lastShownMap = now.getTimeInMillis();
			locationMap.clear();
			for (Status status : statusMap) {
				TwitLocation loc = new TwitLocation();

				loc.setLocationName(status.getUser().getScreenName());

				try {

					if (status.getLocation() != null) {

						List<Address> addresses = mGeocoder
								.getFromLocationName(status.getLocation(), 1);

						if (addresses != null && addresses.size() > 0) {
							loc.setLatitude(addresses.get(0).getLatitude());
							loc.setLongitude(addresses.get(0).getLongitude());
						}
					}
				} catch (IOException e) {
					log.severe("2280 "
							+ e.getMessage());
				}

				if ((loc.getLatitude() != 0.0) || (loc.getLongitude() != 0.0)) {

					locationMap.put(status.getUser().getScreenName(), loc);
				}

			}
		}

		Bundle bundle = new Bundle();

		bundle.putSerializable("locations", locationMap);
		TwitLocation myLocation = new TwitLocation();
		String locationLatitidue = getSharedPreferences(
				"AlrozoPreferences", 0).getString("latitude", null);
		String locationLongitude = getSharedPreferences(
				"AlrozoPreferences", 0).getString("longitude", null);
		if (locationLatitidue != null && locationLatitidue.length() > 0)
			myLocation.setLatitude(Double.parseDouble(locationLatitidue));
		if (locationLongitude != null && locationLongitude.length() > 0)
			myLocation.setLongitude(Double.parseDouble(locationLongitude));
		bundle.putSerializable("mylocation", myLocation);

		intent.putExtra("locationbundle", bundle);
		startActivityForResult(intent, 40);
	}

	/**
	 * Returns the stored user, or stores and returns a stub holding only the screen name. The read
	 * handle is closed before the write handle opens.
	 */
	private User fetchUser(String user) {
		User u;
		UserDbAdapter uDb = new UserDbAdapter(this);
		uDb.openForRead();
		if (uDb.exists(user)) {
			u = uDb.fetchUser(user);
			uDb.close();
		} else {
			uDb.close();
			u = new User();
			u.setScreenName(user);
			try {
				uDb.openForWrite();
				uDb.createNewUser(u);
				uDb.close();
			} catch (Exception e) {
				log.severe("user db error " + e.getMessage());
			}

		}
		return u;
	}

	/**
	 * Returns null when the user has no language or an empty one, so callers pass null rather than
	 * "" to the menus.
	 */
	private String getFriendLanguage(String user) {
		User u = fetchUser(user);
		if (u == null || u.getLanguage() == null
				|| u.getLanguage().length() == 0)
			return null;
		return u.getLanguage();
	}

	/**
	 * Updates the stored user's language, or creates a user row carrying it. Any database error is
	 * only logged.
	 */
	private void setFriendLanguage(String user, String language) {
		UserDbAdapter uDb = new UserDbAdapter(this);
		try {
			uDb.openForWrite();
			if (uDb.exists(user)) {
				User u = fetchUser(user);
				u.setLanguage(language);
				uDb.updateUser(u);
			} else {
				User u = new User();
				u.setScreenName(user);
				u.setLanguage(language);
				uDb.createNewUser(u);
			}
			uDb.close();
		} catch (Exception e) {
			log.severe(" 2654 user db error " + e.getMessage());
		}
	}

	/**
	 * Stamps mLastUpdate so onResume waits five minutes before the next automatic reload.
	 */
	private void getHomeTimelineFromDb() {
		statusMap = getFromDb("status");
		mLastUpdate = GregorianCalendar.getInstance().getTimeInMillis();
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * A tap on the row body opens the same menu as the body click listener, with type 3.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		processUserMenu(position, 0, 3);
	}

	/**
	 * Empty scroll callbacks required by OnScrollListener.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Picks a name "<random 0..99999998>.jpg" in /sdcard/alrozo and draws again until no file with
	 * that name exists. The ".jpg" suffix is what makes mediaClient scan the file as an image.
	 */
	private String getNewFileName() {
		File dir = null;
		String fileName = "";

		dir = new File("/sdcard/alrozo");
		try {
			if (!dir.exists())
				dir.mkdir();
		} catch (Exception e) {
			log.severe("Alrozo " + e.getMessage());
		}
		fileName = dir.getAbsolutePath() + "/"
				+ (int) (Math.random() * 99999999.0D) + ".jpg";
		for (File file = new File(fileName); file.exists(); file = new File(
				fileName))
			fileName = dir.getAbsolutePath() + "/"
					+ (int) (Math.random() * 99999999.0D) + ".jpg";
		return fileName;
	}

	/**
	 * The same status can appear in several timelines, so every copy with this id is flipped. The
	 * state of the last copy is sent; for example, copies in home and replies that are both false
	 * become true, and true is sent.
	 */
	private void toggleFavorite(String id) {

		try {

			ArrayList<Status> statuses = getStatuses(id);

			boolean isFavorite = false;

			for (Status status : statuses) {
				status.setFavorited(!status.isFavorited());
				isFavorite = status.isFavorited();
			}
			mListAdapter.notifyDataSetChanged();
			if (mService != null) {
				try {
					mService.setFavorited(id, isFavorite);
				} catch (RemoteException e) {
					log.severe("2390 " + e.getMessage());
				}
			} else {
				log.fine("AlrozoService/2382 mService = null");
			}

		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe(e.getClassName() + ";" + e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
		}

	}

	/**
	 * Asks the service to delete, then marks the matching local items as "deleted" in opaque grey
	 * (0xFFAAAAAA) without removing them, so row positions stay the same. Direct messages are
	 * searched only in their own list. Nothing happens while the service is unbound.
	 */
	private void deleteStatus(String id) {
		try {

			if (mService != null) {
				switch (mTypeOfTimelineSelected) {
				case DIRECT_MESSAGES:
					try {
						mService.deleteDirectMessage(id);
					} catch (RemoteException e) {
						log.severe("2640 " + e.getMessage());
					}
					for (DirectMessage status : mDirectMessagesMap) {
						if (status.getId().equals(id)) {
							status.setText("deleted");
							status.setColor(0xFFAAAAAA);
							break;
						}
					}
					break;
				default:
					try {
						mService.deleteStatus(id);
					} catch (RemoteException e) {
						log.severe("2405 " + e.getMessage());
					}

					ArrayList<Status> statuses = getStatuses(id);

					for (Status status : statuses) {
						status.setText("deleted");
						status.setColor(0xFFAAAAAA);
					}

				}
				mListAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			for (StackTraceElement e : ex.getStackTrace()) {
				log.severe(e.getClassName() + ";" + e.getMethodName() + ";" + e.getLineNumber());
			}
			showDialog(1);
		}
	}

	/**
	 * Walks every timeline from 0 to LIST. getMap returns null for DIRECT_MESSAGES, so direct
	 * messages are never included.
	 */
	private ArrayList<Status> getStatuses(String statusId) {
		ArrayList<Status> statuses = new ArrayList<Status>();
		for (int i = 0; i <= LIST; i++) {
			if (getMap(i) != null) {
				for (Status status : getMap(i)) {
					if (status.getId().equals(statusId))
						statuses.add(status);
				}
			}
		}
		return statuses;
	}

	/**
	 * Clears the old list, remembers the name for the title, and asks the service to fetch. The
	 * service's updateFriendFavorites callback later reloads the table and switches timelines.
	 */
	private void updateFriendFavorites(String user) {
		setProgressBarIndeterminateVisibility(true);
		mFriendsFavoritesMap.clear();
		mFriendName = user;
		if (mService != null) {
			try {
				mService.getFriendFavorites(user);
			} catch (RemoteException e) {
				log.severe("2577 " + e.getMessage());
			}
		}
		Toast.makeText(this, getResources().getString(R.string.loading),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Same flow as updateFriendFavorites, answered by the updateFriendMessages callback.
	 */
	private void updateFriendMessages(String user) {
		setProgressBarIndeterminateVisibility(true);
		mFriendsMessagesMap.clear();
		mFriendName = user;
		if (mService != null) {
			try {
				mService.getFriendMessages(user);
			} catch (RemoteException e) {
				log.severe("2597 " + e.getMessage());
			}
		}
		Toast.makeText(this, getResources().getString(R.string.loading),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Status-typed counterpart of the adapter switch. It returns null for DIRECT_MESSAGES and for
	 * unknown values.
	 */
	private ArrayList<Status> getMap(int type) {
		ArrayList<Status> statusList = null;
		switch (type) {
		case FRIENDS_TIMELINE:
			statusList = statusMap;
			break;
		case REPLIES:
			statusList = mRepliesMap;
			break;
		case FRIEND_MESSAGES:
			statusList = mFriendsMessagesMap;
			break;
		case MY_TWEETS:
			statusList = mMyTweetsMap;
			break;
		case MY_FAVORITES:
			statusList = mMyFavoritesMap;
			break;
		case FRIEND_FAVORITES:
			statusList = mFriendsFavoritesMap;
			break;
		case LIST:
			statusList = mListMap;
		}
		return statusList;
	}

	private void sendLogs() {
		Intent intent = new Intent(this, SendLogsActivity.class);
		startActivity(intent);
	}

	/**
	 * Dialog 1 follows any caught crash. Both buttons close the activity, and OK first opens the
	 * log-sending screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(this)
					.setTitle("An error has occurred")
					.setMessage(
							"Do you want to send the Alrozo log files to the developer?")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked OK */
							sendLogs();
							finish();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
							finish();
						}
					}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Back on the home timeline asks to quit (request 57); on any other timeline it returns to the
	 * home timeline.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (mTypeOfTimelineSelected == FRIENDS_TIMELINE) {
				Intent i = new Intent(this, MessageActivity.class);
				i.putExtra("messagetext",
						getResources().getString(R.string.quit));
				startActivityForResult(i, 57);
			} else {
				changeTimeline(FRIENDS_TIMELINE);
			}
			break;
		}

		return false;
	}

	/**
	 * Overwrites each name's cache entry with a fresh file read, then posts a list refresh. It is
	 * called both from the handler and from getFromDb.
	 */
	private void fetchPictures(List<String> names) {
		for (String name : names) {
			pictureMap.put(name, fetchBitmap(name));
		}
		mHandler.post(mNotifyDatasetChangedTask);
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * The path is picture_dir + cache_dir + "/" + screen name. OutOfMemoryError is caught
	 * separately because it is an Error, not an Exception. Any failed decode falls back to the
	 * blank drawable.
	 */
	private Bitmap fetchBitmap(String name) {
		String c_name = getResources().getString(R.string.picture_dir)
				+ getResources().getString(R.string.cache_dir) + "/" + name;

		Bitmap bm;
		try {
			bm = BitmapFactory.decodeFile(c_name);
		} catch (OutOfMemoryError e) {
			log.severe("3108 " + e.getMessage());
			bm = null;
		} catch (Exception e) {
			log.severe("3112 " + e.getMessage());
			bm = null;
		}
		if (bm == null)
			try {
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.blank);
			} catch (Exception e) {
				log.severe("3125 " + e.getMessage());
				bm = null;
			}
		return bm;
	}

	/**
	 * The dialog returns a name and a public flag as request 54.
	 */
	private void createList() {
		Intent intent = new Intent(this, CreateList.class);
		startActivityForResult(intent, 54);
	}

	/**
	 * Appends the subscribed lists to the user's own lists, replaces the local lists table and
	 * listOfLists with them, and opens ListsRadioMenu with the current "listid" preselected.
	 * Positions in listOfLists match the menu order, and request 55 depends on that. When both
	 * fetches fail, a message is shown instead.
	 */
	@SuppressWarnings("unchecked")
	private void showLists() {
		List myLists = null;
		try {
			myLists = mService.fetchTwitterLists(myScreenName);
		} catch (RemoteException e) {
			log.severe(e.getMessage());
		}
		List subscribedLists = null;
		try {
			subscribedLists = mService.fetchListSubscriptions();
		} catch (RemoteException e) {
			log.severe(e.getMessage());
		}

		List list;

		if (myLists != null) {
			if (subscribedLists != null) {
				myLists.addAll(subscribedLists);
			}
			list = myLists;
		} else if (subscribedLists != null) {
			list = subscribedLists;
		} else {
			log.fine("list is null");

			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("messagetext",
					getResources().getString(R.string.no_lists));
			startActivity(intent);
			return;
		}

		// store list in db as well...

		ListsDbAdapter lDb = new ListsDbAdapter(
				Alrozo.this.getBaseContext());
		lDb.open();
		listOfLists.clear();
		lDb.initDB();
		for (Object object : list) {
			if (object instanceof TwitterList) {
				listOfLists.add((TwitterList) object);
				lDb.addList((TwitterList) object);
			}
		}
		lDb.close();

		Intent intent = new Intent(this, ListsRadioMenu.class);

		intent.putExtra("title",
				getResources().getString(R.string.my_lists_title));

		// show selectable lists
		ArrayList<TwitterList> listsArray = new ArrayList<TwitterList>();
		for (TwitterList object : listOfLists) {
			listsArray.add((TwitterList) object);
		}
		intent.putExtra("items", listsArray);

		intent.putExtra("title",
				getResources().getString(R.string.list_select_title));
		String listid = getSharedPreferences("AlrozoPreferences",
				MODE_PRIVATE).getString("listid", null);
		intent.putExtra("preset", listid);
		startActivityForResult(intent, 55);
	}

	/**
	 * Sends a SHOW_LIST message rather than fetching directly, so the spinner shows before
	 * viewListsInTask makes the remote calls. The handler turns the spinner off afterwards.
	 */
	private void viewLists(String user, int type) {
		setProgressBarIndeterminateVisibility(true);
		Message message = new Message();
		Bundle data = new Bundle();
		data.putInt("action", SHOW_LIST);
		data.putString("friendname", user);
		data.putInt("type", type);
		message.setData(data);
		mHandler.sendMessage(message);
	}
}
