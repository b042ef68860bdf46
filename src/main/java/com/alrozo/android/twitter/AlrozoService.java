/*
 * Runs every request to the microblog server on one single-thread scheduled executor, so fetches,
 * posts, database writes and picture downloads run one at a time and in the order they were
 * queued. Binder calls that only act queue a task through post or postThenRefresh and return at
 * once. Binder calls that return data queue a Callable and block in waitFor until it has run. A
 * fetch goes get, then execute (which adds Basic authentication from the volatile credential
 * fields), then read through the shared XStream, then store: store replaces the table's rows,
 * upserts the distinct users and downloads the pictures that are missing. After each store,
 * broadcast tells every registered callback which view to reload.
 */
package com.alrozo.android.twitter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;

import com.alrozo.android.Static.Static;
import com.alrozo.android.data.DirectMessage;
import com.alrozo.android.data.Ids;
import com.alrozo.android.data.Lists_list;
import com.alrozo.android.data.PictureData;
import com.alrozo.android.data.Status;
import com.alrozo.android.data.TwitterList;
import com.alrozo.android.data.User;
import com.alrozo.android.db.StatusDbAdapter;
import com.alrozo.android.db.UserDbAdapter;
import com.alrozo.android.logging.AlrozoLogger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The background service that every screen talks to. It speaks Twitter's v1 XML API (or a
 * StatusNet server's) with basic authentication, keeps the timelines in the local databases,
 * refreshes them every "refreshperiod" minutes and calls the screens back when they are stored.
 * The network work runs on one thread of its own, so calls from the screens never block on it
 * except where they wait for an answer.
 */
public class AlrozoService extends Service {

	/**
	 * The screens use the same preferences file. refreshperiod, numberoftweets,
	 * numberofdirectmessages and listusername are read again on each use, so a change applies from
	 * the next fetch; the credentials are read only in onCreate.
	 */
	private static final String PREFS_NAME = "AlrozoPreferences";

	private final AlrozoLogger log = AlrozoLogger.getLogger();
	/**
	 * broadcast is the only place that walks this list; RemoteCallbackList drops a callback on its
	 * own once the process behind it has died.
	 */
	private final RemoteCallbackList<IAlrozoServiceCallback> mCallbacks = new RemoteCallbackList<IAlrozoServiceCallback>();
	/**
	 * It has a single thread, so queued tasks run strictly in submission order, and mRefreshTask
	 * reschedules itself on it.
	 */
	private ScheduledExecutorService mExecutor;
	/**
	 * One instance is shared, and it is used only from tasks that run on the executor thread.
	 */
	private final XStream mXStream = createXStream();

	/**
	 * These are volatile because binder threads write them while the executor thread reads them
	 * for every request.
	 */
	private volatile String mServerName;
	private volatile String mUserName;
	private volatile String mPassword;
	/**
	 * Only verify sets this, when the server cannot be reached, and nothing clears it afterwards,
	 * so it can still hold an older failure.
	 */
	private volatile String mHttpErrorMessage;

	/** An answer of the server: its HTTP status and its body. */
	private static class Answer {
		/**
		 * The status is kept even when it is not 200: get turns such an answer into an
		 * IOException, while sendPost and verify check the number themselves.
		 */
		int status;
		String body;
	}

	/**
	 * Each broadcast site passes a lambda of this type, and broadcast applies it once to every
	 * registered screen.
	 */
	private interface Callback {
		void call(IAlrozoServiceCallback callback) throws RemoteException;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// When uselaconica is set, the StatusNet server name and its own credential pair are used;
		// otherwise the server comes from R.string.domain and the Twitter credential pair is used.
		if (prefs.getBoolean("uselaconica", false)) {
			mServerName = prefs.getString("servername", null);
			mUserName = prefs.getString("laconicausername", null);
			mPassword = prefs.getString("laconicapassword", null);
		} else {
			mServerName = getResources().getString(R.string.domain);
			mUserName = prefs.getString("username", null);
			mPassword = prefs.getString("password", null);
		}
		// The first refresh is queued at once, and from then on the task keeps itself scheduled.
		mExecutor = new ScheduledThreadPoolExecutor(1, new AlrozoThreadFactory());
		mExecutor.execute(mRefreshTask);
	}

	/** Refreshes, having scheduled the next refresh with the period the UI settings hold now. */
	private final Runnable mRefreshTask = new Runnable() {
		public void run() {
			// The next run is scheduled before refresh so that a RuntimeException thrown inside
			// refresh cannot end the cycle. The period is read on every run: a setting of 15 means
			// the next refresh comes 15 minutes after this one starts, and a setting of 0 means it
			// runs again at once.
			mExecutor.schedule(this, getSharedPreferences(PREFS_NAME, 0).getInt("refreshperiod",
					Static.DEFAULT_REFRESH_PERIOD), TimeUnit.MINUTES);
			refresh();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed while it
		// is started.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow drops the queued tasks, including the next scheduled refresh, and interrupts
		// the task that is running.
		mExecutor.shutdownNow();
		mCallbacks.kill();
	}

	private final IAlrozoService.Stub mBinder = new IAlrozoService.Stub() {

		public void registerCallback(IAlrozoServiceCallback callback) {
			// A null callback is ignored, so broadcast never has to check its items.
			if (callback != null)
				mCallbacks.register(callback);
		}

		public void setServerName(String serverName, String userName, String password) {
			// Nothing is checked here; the next queued request simply uses the new values.
			mServerName = serverName;
			mUserName = userName;
			mPassword = password;
		}

		public void resetServerName() {
			// Only the server goes back to the default; the user name and password stay as they
			// are.
			mServerName = getResources().getString(R.string.domain);
		}

		public int verifyCredentials(final String userName, final String password) {
			Integer status = waitFor(new Callable<Integer>() {
				public Integer call() {
					return verify(userName, password);
				}
			});
			// The result is -1 when the server could not be reached or the task failed; otherwise
			// it is the HTTP status, for example 401 for rejected credentials.
			return status == null ? -1 : status;
		}

		public String getHttpErrorMessage() {
			return mHttpErrorMessage;
		}

		public void updateStatus(String status) {
			// The timelines are refreshed only after the server answers 200, so the new status
			// shows up in them.
			postThenRefresh("statuses/update.xml", "status", status);
		}

		public void retweet(String statusId) {
			postThenRefresh("statuses/retweet/" + statusId + ".xml");
		}

		public void deleteStatus(String statusId) {
			post("statuses/destroy/" + statusId + ".xml");
		}

		public void setFavorited(String statusId, boolean favorited) {
			post("favorites/" + (favorited ? "create/" : "destroy/") + statusId + ".xml");
		}

		public void postDirectMessage(String userName, String text) {
			post("direct_messages/new.xml", "user", userName, "text", text);
		}

		public void deleteDirectMessage(String messageId) {
			post("direct_messages/destroy/" + messageId + ".xml");
		}

		public void follow(String userName) {
			post("friendships/create/" + userName + ".xml");
		}

		public void stopFollowing(String userName) {
			post("friendships/destroy/" + userName + ".xml");
		}

		/**
		 * The screen names of my followers that I don't follow yet.
		 */
		public List getPeopleToFollow() {
			// Each follower missing from the friend ids costs one more users/show request: 3
			// followers with 1 of them already followed means 2 lookups. A failure in any request
			// makes waitFor return null, which becomes an empty list.
			List<String> names = waitFor(new Callable<List<String>>() {
				public List<String> call() throws IOException {
					List<String> people = new ArrayList<String>();
					List<String> friends = ids("friends/ids.xml");
					for (String id : ids("followers/ids.xml")) {
						if (!friends.contains(id))
							people.add(((User) read(get("users/show.xml?user_id=" + id))).getScreenName());
					}
					return people;
				}
			});
			return names == null ? new ArrayList<String>() : names;
		}

		public void getFriendMessages(final String userName) {
			mExecutor.execute(new Runnable() {
				public void run() {
					// The screens are called back only when the fetch succeeded, so a failed fetch
					// leaves the old rows shown.
					if (fetchTimeline(Static.DATABASE_TABLE_FRIEND_MESSAGES,
							"statuses/user_timeline.xml?screen_name=" + userName + "&count=" + numberOfTweets()))
						broadcast(c -> c.updateFriendMessages(userName));
				}
			});
		}

		public void getFriendFavorites(final String userName) {
			mExecutor.execute(new Runnable() {
				public void run() {
					if (fetchTimeline(Static.DATABASE_TABLE_FRIEND_FAVORITES,
							"favorites/" + userName + ".xml?count=" + numberOfTweets()))
						broadcast(c -> c.updateFriendFavorites(userName));
				}
			});
		}

		public List fetchTwitterLists(String userName) {
			// The result is null, not an empty list, both when the user has no lists and when the
			// request failed.
			return lists(userName + "/lists.xml");
		}

		public List fetchListSubscriptions() {
			return lists(mUserName + "/lists/subscriptions.xml");
		}

		public void createList(String listName, String mode) {
			post(mUserName + "/lists.xml", "name", listName, "mode", mode);
		}

		public void setListSelected(final String listId) {
			// The owner is read on the binder thread when the call is made, and falls back to the
			// signed-in user when listusername is unset.
			final String owner = getSharedPreferences(PREFS_NAME, 0).getString("listusername", mUserName);
			mExecutor.execute(new Runnable() {
				public void run() {
					if (fetchTimeline(Static.DATABASE_TABLE_LIST, owner + "/lists/" + listId
							+ "/statuses.xml?per_page=" + numberOfTweets()))
						broadcast(c -> c.updateList());
				}
			});
		}

		/**
		 * Subscribes to each list, given as "owner/id".
		 */
		public void subscribe(List lists) {
			// Each list becomes a separate queued POST, and the element's toString forms the path.
			for (Object list : lists)
				post(list + "/subscribers.xml");
		}

		public void stop() {
			stopSelf();
		}
	};

	/**
	 * This runs on the executor thread through waitFor. The credentials are adopted only on a 200
	 * answer. The refresh it queues lands behind the current task, so it starts after verify has
	 * returned its status.
	 */
	private int verify(String userName, String password) {
		try {
			Answer answer = execute(new HttpGet(url("account/verify_credentials.xml")),
					userName, password);
			if (answer.status == 200) {
				mUserName = userName;
				mPassword = password;
				storeUser((User) read(answer));
				mExecutor.execute(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
			return answer.status;
		} catch (IOException e) {
			mHttpErrorMessage = "unreachable: " + e.getMessage();
			log.severe("2101 " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Fetches and stores the friends timeline, replies, my tweets, my favourites and direct
	 * messages, and the pictures of their users, calling the screens back as each part is stored.
	 */
	private void refresh() {
		// No request is made until all three values are set, for example on a first start with no
		// account stored.
		if (mServerName == null || mUserName == null || mPassword == null)
			return;
		int n = numberOfTweets();
		// The friends timeline is announced on its own, so the main screen updates before the
		// other three fetches finish.
		if (fetchTimeline(Static.DATABASE_TABLE_STATUS, "statuses/friends_timeline.xml?count=" + n))
			broadcast(c -> c.updateFriendsTimeline());
		// The |= operator, unlike ||, still runs each fetch after one has succeeded, so all three
		// always run, and a single updateOther follows if any of them succeeded.
		boolean other = fetchTimeline(Static.DATABASE_TABLE_REPLIES, "statuses/mentions.xml?count=" + n);
		other |= fetchTimeline(Static.DATABASE_TABLE_MYTWEETS, "statuses/user_timeline.xml?count=" + n);
		other |= fetchTimeline(Static.DATABASE_TABLE_MYFAVORITES, "favorites.xml?count=" + n);
		if (other)
			broadcast(c -> c.updateOther());
		try {
			List<DirectMessage> messages = readList(get("direct_messages.xml?count="
					+ getSharedPreferences(PREFS_NAME, 0).getInt("numberofdirectmessages",
							getResources().getInteger(R.integer.number_of_directmessages))));
			List<User> senders = new ArrayList<User>();
			for (DirectMessage message : messages)
				senders.add(message.getSender());
			// The senders go through the same user and picture path as the authors of the
			// timelines.
			store(Static.DATABASE_TABLE_DIRECTMESSAGES, messages, senders);
			broadcast(c -> c.updateDM());
		} catch (IOException e) {
			log.severe("2102 " + e.getMessage());
		}
	}

	/**
	 * Fetches one timeline into its table, with its users and their pictures; false when the
	 * server could not give it.
	 */
	private boolean fetchTimeline(String table, String path) {
		// store is reached only after the whole answer has parsed, so any failure leaves the table
		// as it was.
		try {
			List<Status> statuses = new ArrayList<Status>();
			List<User> users = new ArrayList<User>();
			for (Object o : readList(get(path))) {
				Status status = ((Status) o).getRowStatus();
				statuses.add(status);
				users.add(status.getUser());
			}
			store(table, statuses, users);
			return true;
		} catch (IOException e) {
			log.severe("2103 " + path + " " + e.getMessage());
			return false;
		}
	}

	/**
	 * Stores rows, then users, then pictures, in that order, on the calling thread. Each user is
	 * written once per call.
	 */
	private void store(String table, List<? extends Serializable> items, List<User> users) {
		StatusDbAdapter db = new StatusDbAdapter(this);
		db.openForWrite();
		db.replace(table, items);
		db.close();
		// A LinkedHashMap keeps the first position of a screen name but takes the last value put
		// for it: users [a1, b, a2] store a2 then b. Users without a screen name are skipped.
		Map<String, User> distinct = new LinkedHashMap<String, User>();
		for (User user : users) {
			if (user != null && user.getScreenName() != null)
				distinct.put(user.getScreenName(), user);
		}
		for (User user : distinct.values())
			storeUser(user);
		savePictures(distinct.values());
	}

	/**
	 * Stores the server's view of a user, keeping the language set for that user.
	 */
	private void storeUser(User user) {
		UserDbAdapter uDb = new UserDbAdapter(this);
		uDb.openForWrite();
		User stored = uDb.fetchUser(user.getScreenName());
		if (stored == null) {
			uDb.createNewUser(user);
		} else {
			// The language held locally is copied onto the server's copy before the update, so the
			// update does not overwrite it.
			user.setLanguage(stored.getLanguage());
			uDb.updateUser(user);
		}
		uDb.close();
	}

	/**
	 * Saves the profile pictures not yet in the cache where Alrozo reads them, and hands them to
	 * the screens.
	 */
	private void savePictures(Iterable<User> users) {
		File dir = new File(getResources().getString(R.string.picture_dir)
				+ getResources().getString(R.string.cache_dir));
		dir.mkdirs();
		final List<PictureData> pictures = new ArrayList<PictureData>();
		for (User user : users) {
			File file = new File(dir, user.getScreenName());
			// A picture is cached under the screen name and never downloaded again once its file
			// exists, so a changed profile image is not fetched.
			if (file.exists() || user.getProfile_image_url() == null)
				continue;
			try {
				// This request goes out without the Authorization header that execute adds.
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(user.getProfile_image_url()));
				byte[] image = EntityUtils.toByteArray(response.getEntity());
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				// A non-200 answer, or bytes that do not decode as an image, leave no file behind,
				// so the picture is tried again on the next store.
				if (response.getStatusLine().getStatusCode() != 200 || bitmap == null)
					continue;
				FileOutputStream out = new FileOutputStream(file);
				out.write(image);
				out.close();
				pictures.add(new PictureData(user.getScreenName(), bitmap));
			} catch (IOException e) {
				log.severe("2104 " + e.getMessage());
			}
		}
		// Only pictures saved in this call are sent, and nothing is sent when none were saved.
		if (pictures.size() > 0)
			broadcast(c -> c.updatePictureMap(pictures));
	}

	private void broadcast(Callback call) {
		// Every beginBroadcast must be paired with finishBroadcast, and two broadcasts on the same
		// list must not overlap; the lock guarantees both.
		synchronized (mCallbacks) {
			int n = mCallbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					call.call(mCallbacks.getBroadcastItem(i));
				} catch (RemoteException e) {
					log.severe("2105 " + e.getMessage());
				} catch (RuntimeException e) {
					log.severe("2109 " + e);
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Runs a call on the service's thread and waits for its answer; null when it failed.
	 */
	private <T> T waitFor(Callable<T> call) {
		try {
			// get blocks the binder thread until this task, and every task queued before it such
			// as a running refresh, has finished. It must not be called from the executor thread,
			// which would then wait on itself.
			return mExecutor.submit(call).get();
		} catch (Exception e) {
			log.severe("2106 " + e.getMessage());
			return null;
		}
	}

	private List lists(final String path) {
		return waitFor(new Callable<List<TwitterList>>() {
			public List<TwitterList> call() throws IOException {
				List<TwitterList> lists = ((Lists_list) read(get(path))).getLists();
				// An empty or missing collection is turned into null, the same answer a failure
				// gives.
				return lists == null || lists.size() == 0 ? null : lists;
			}
		});
	}

	private List<String> ids(String path) throws IOException {
		List<String> ids = ((Ids) read(get(path))).getIds();
		// An answer without ids becomes an empty list, so getPeopleToFollow can call contains on
		// it without a null check.
		return ids == null ? new ArrayList<String>() : ids;
	}

	private void post(final String path, final String... params) {
		// The outcome is only logged; the caller is never told whether the POST succeeded.
		mExecutor.execute(new Runnable() {
			public void run() {
				sendPost(path, params);
			}
		});
	}

	private void postThenRefresh(final String path, final String... params) {
		mExecutor.execute(new Runnable() {
			public void run() {
				if (sendPost(path, params))
					refresh();
			}
		});
	}

	private boolean sendPost(String path, String... params) {
		try {
			HttpPost post = new HttpPost(url(path));
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// params alternate name and value, and an odd last element is dropped: ("a", "1", "b")
			// sends only a=1.
			for (int i = 0; i + 1 < params.length; i += 2)
				pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			int status = execute(post, mUserName, mPassword).status;
			if (status != 200)
				log.severe("2107 " + path + " " + status);
			// Only 200 counts as success, so any other 2xx answer is treated as a failure.
			return status == 200;
		} catch (IOException e) {
			log.severe("2108 " + path + " " + e.getMessage());
			return false;
		}
	}

	private Answer get(String path) throws IOException {
		Answer answer = execute(new HttpGet(url(path)), mUserName, mPassword);
		// Every non-200 answer becomes an IOException such as "HTTP 401", so callers handle one
		// failure path.
		if (answer.status != 200)
			throw new IOException("HTTP " + answer.status);
		return answer;
	}

	private String url(String path) {
		return "http://" + mServerName + "/" + path;
	}

	private Answer execute(HttpRequestBase request, String userName, String password)
			throws IOException {
		// NO_WRAP keeps the encoded pair on one header line. A new client is created for each
		// request.
		request.addHeader("Authorization", "Basic " + Base64.encodeToString(
				(userName + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
		HttpResponse response = new DefaultHttpClient().execute(request);
		Answer answer = new Answer();
		answer.status = response.getStatusLine().getStatusCode();
		// The whole body is read as UTF-8 whatever the status, which also consumes the entity.
		answer.body = EntityUtils.toString(response.getEntity(), "UTF-8");
		return answer;
	}

	private int numberOfTweets() {
		return getSharedPreferences(PREFS_NAME, 0).getInt("numberoftweets",
				Static.DEFAULT_NR_OF_MESSAGES);
	}

	private Object read(Answer answer) throws IOException {
		try {
			return mXStream.fromXML(answer.body);
		} catch (RuntimeException e) {
			// XStream reports bad XML with RuntimeExceptions; wrapping them here lets each
			// caller's IOException handler cover unreadable bodies too.
			throw new IOException("unreadable answer: " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> readList(Answer answer) throws IOException {
		// The cast is not checked: a wrong element type shows up only where an element is used.
		return (List<T>) read(answer);
	}

	/**
	 * Reads the server's XML into the data classes as TestAlrozo shows, skipping the elements
	 * they have no field for.
	 */
	private static XStream createXStream() {
		XStream xstream = new XStream(new XppDriver()) {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@SuppressWarnings("rawtypes")
					@Override
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
						// XStream passes Object.class as definedIn for an element that matches no
						// field; answering false makes it skip that element instead of failing.
						return definedIn != Object.class ? super.shouldSerializeMember(definedIn, fieldName) : false;
					}
				};
			}
		};
		// Parsing does not resolve XStream reference attributes.
		xstream.setMode(XStream.NO_REFERENCES);
		// Only the data classes and ArrayList may be created from the XML; any other type named in
		// it is refused.
		xstream.allowTypesByWildcard(new String[] { "com.alrozo.android.data.*" });
		xstream.allowTypes(new Class[] { ArrayList.class });
		// Both statuses and direct-messages roots become an ArrayList, holding status and
		// direct_message elements respectively.
		xstream.alias("statuses", ArrayList.class);
		xstream.alias("status", Status.class);
		xstream.alias("user", User.class);
		// protected is a Java keyword, so the element is mapped to the protectedUser field.
		xstream.aliasField("protected", User.class, "protectedUser");
		xstream.alias("direct-messages", ArrayList.class);
		xstream.alias("direct_message", DirectMessage.class);
		xstream.alias("ids", Ids.class);
		// Each <id> child of <ids> is read as a String into the ids collection of Ids.
		xstream.addImplicitCollection(Ids.class, "ids", "id", String.class);
		xstream.alias("lists_list", Lists_list.class);
		xstream.alias("list", TwitterList.class);
		return xstream;
	}
}
