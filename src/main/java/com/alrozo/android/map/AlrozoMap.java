/*
 * Shows a map of users' locations handed in through the starting intent or restored from saved
 * state, and opens profile and compose screens from taps on it. GraphicOverlay draws every entry
 * of mLocationMap plus the user's own location, and turns a tap near a marker into
 * displayLocation, which opens a name list or a profile. onActivityResult routes each returned
 * screen by request code, and composed text goes to the service bound in onStart and unbound in
 * onStop. mService stays null until the connection arrives, and every post is skipped while it is
 * null. The "showmap" preference is set true on create and false on the back key.
 */
package com.alrozo.android.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.alrozo.android.Alrozo;
import com.alrozo.android.data.TwitLocation;
import com.alrozo.android.data.User;
import com.alrozo.android.db.UserDbAdapter;
import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.ShowUserActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.IAlrozoService;
import com.alrozo.android.twitter.R;
import com.alrozo.android.twitter.AlrozoService;

import java.util.HashMap;
import java.util.Iterator;

public class AlrozoMap extends MapActivity {
	private final AlrozoLogger log = AlrozoLogger.getLogger();

	private MapView mMapView;
	private MapController mc;
	private GeoPoint mMapCenter;
	/**
	 * Each value carries coordinates in degrees; they are multiplied by 1E6 to build the
	 * microdegree GeoPoints the map uses.
	 */
	private HashMap<String, TwitLocation> mLocationMap;
	/**
	 * Drawn as a red dot, and used as the map center when notIsZero reports it as set.
	 */
	private TwitLocation mMyLocation;
	private static UserDbAdapter uDb;

	private String userNameSelected;
	/**
	 * Null before onServiceConnected and after onServiceDisconnected, so every caller checks it
	 * before posting.
	 */
	private IAlrozoService mService = null;

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IAlrozoService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			log.fine("1961 service disconnected");
			mService = null;
		}

	};

	@Override
	protected void onActivityResult(int reqcode, int resultcode, Intent sender) {
		super.onActivityResult(reqcode, resultcode, sender);

		Bundle b = null;
		String userName = null;
		String editText = null;
		if (sender != null) {
			b = sender.getExtras();
		}
		if (b != null) {
			userName = b.getString("user");
			editText = b.getString("edit_text");
		}
		switch (reqcode) {

		// from displaylocation activity
		case 21: {
			switch (resultcode) {
			// Sets this activity's own result to the returned intent carrying the chosen user, so
			// whoever started the map gets that user when it finishes, and then opens the profile.
			case 113: {
				if (b != null) {
					userNameSelected = b.getString("user");

					// the received intent is returned with the selected user
					new Intent(this, Alrozo.class);
					sender.putExtra("user", userNameSelected);
					int code = 113;
					setResult(code, sender);

					viewProfile(userNameSelected);
				}
				break;
			}
			// Any other result re-enables clicks, which onTouchEvent turned off before starting
			// the list.
			default:
				// restore map
				mMapView.setClickable(true);
				break;
			}
			break;
		}

		// from showuser activity
		case 41: {
			switch (resultcode) {
			// The profile screen's result codes are the request codes of the compose launchers
			// below: 14 opens a direct message, 4 a reply and 42 a tweet.
			case 14: {
				makeDirectMessage(userName);
				break;
			}
			case 4: {
				sendReply(userName);
				break;
			}
			case 42: {
				tweet();
				break;
			}
			default:
				break;
			}
			break;
		}

		// from edittweet activity
		case 42: {
			// Missing or empty text posts nothing.
			if (editText != null && editText.length() > 0) {
				updateStatus(editText);
			}
			break;
		}

		// from edittext activity
		case 4: {
			if (editText != null && editText.length() > 0) {
				// The reply is prefixed with the user, e.g. userName "bob" and text "hi" give
				// "@bob hi".
				updateStatus("@" + userName + " " + editText);
			}
			break;
		}

		// from edittext activity
		case 14: {
			switch (resultcode) {
			// Only result 13 sends the direct message, and only while the service is bound.
			case 13: {
				if (editText != null && editText.length() > 0
						&& mService != null) {
					try {
						mService.postDirectMessage(userName, editText);
					} catch (RemoteException e) {
						log.severe("446 " + e.getMessage());
					}
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Both methods project every location with the map's current projection on each call, so
	 * markers follow panning and zooming.
	 */
	public class GraphicOverlay extends Overlay {
		@Override
		public boolean onTouchEvent(MotionEvent motionEvent, MapView mapview) {

			// The first location whose pixel lies within 20 pixels on both axes wins; HashMap
			// order decides which of several overlapping markers that is. Returning true consumes
			// the touch.
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			Point point1 = new Point(x, y);
			Projection projection = mMapView.getProjection();

			if (mLocationMap != null) {
				for (Iterator<String> iterator = mLocationMap.keySet()
						.iterator(); iterator.hasNext();) {
					String scName = iterator.next();
					TwitLocation location = mLocationMap.get(scName);
					// Degrees to microdegrees, e.g. 52.37 becomes 52370000; the int cast truncates
					// any remainder.
					int lat = (int) (location.getLatitude() * 1E6D);
					int lng = (int) (location.getLongitude() * 1E6D);
					GeoPoint geopoint = new GeoPoint(lat, lng);
					Point point = new Point();
					projection.toPixels(geopoint, point);
					if (isAt(point1, point)) {
						// Clicks stay off until a result comes back or onResume runs.
						mMapView.setClickable(false);

						displayLocation(location);
						return true;
					}
				}
			} else {
				// Returning false leaves the touch to the map itself, e.g. for panning.
				return false;
			}

			return false;
		}

		@Override
		public void draw(Canvas canvas, MapView mapview, boolean flag) {
			super.draw(canvas, mapview, flag);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShadowLayer(1, 1, 1, Color.argb(255, 0, 0, 0));
			paint.setTextSize(24);
			paint.setTypeface(Typeface.create("verdana", Typeface.BOLD));
			Projection projection = mMapView.getProjection();

			if (mLocationMap != null) {
				for (Iterator<String> iterator = mLocationMap.keySet()
						.iterator(); iterator.hasNext();) {
					String scname = iterator.next();
					TwitLocation location = mLocationMap.get(scname);
					// Each marker is a blue dot of radius 6 with its name drawn 20 pixels left of
					// and 10 pixels above its center.
					paint.setColor(0xFF0076FF);
					int lat = (int) (location.getLatitude() * 1E6D);
					int lng = (int) (location.getLongitude() * 1E6D);
					GeoPoint geopoint = new GeoPoint(lat, lng);
					Point point = new Point();
					float radius = 6;
					projection.toPixels(geopoint, point);
					canvas.drawCircle(point.x, point.y, radius, paint);
					canvas.drawText(location.getLocationName(), point.x - 20,
							point.y - 10, paint);
				}
			}

			// Drawn after the other markers so the own location stays on top: a red dot with a
			// black center of radius 2.
			if (mMyLocation != null) {
				paint.setColor(Color.argb(255, 255, 0, 0));
				GeoPoint geopoint1 = new GeoPoint(
						(int) (mMyLocation.getLatitude() * 1E6D),
						(int) (mMyLocation.getLongitude() * 1E6D));
				Point point1 = new Point();
				float radius = 6;
				projection.toPixels(geopoint1, point1);
				canvas.drawCircle(point1.x, point1.y, radius, paint);
				radius = 2;
				paint.setColor(Color.argb(255, 0, 0, 0));
				canvas.drawCircle(point1.x, point1.y, radius, paint);
			}
		}
	}

	/**
	 * Saved state takes precedence over the intent's bundle; the overlay and controller are set up
	 * before centerMap needs them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// set preference showmap to true
		SharedPreferences settings = getSharedPreferences("AlrozoPreferences",
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showmap", true);
		editor.commit();

		setContentView(R.layout.mapview);
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.getOverlays().add(new GraphicOverlay());
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mc = mMapView.getController();

		// Restore the state
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, spelling included.
			int latitude = savedInstanceState.getInt("mapcenterlatititude");
			int longitude = savedInstanceState.getInt("mapcenterlongititude");
			mMapCenter = new GeoPoint(latitude, longitude);
			mc.setCenter(mMapCenter);
			mLocationMap = (HashMap<String, TwitLocation>) savedInstanceState
					.getSerializable("locations");
			mMyLocation = (TwitLocation) savedInstanceState
					.getSerializable("mylocation");
		} else {
			// get locations from the starting intent
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// get bundle
				Bundle bundle = b.getBundle("locationbundle");
				if (bundle != null) {
					mLocationMap = (HashMap<String, TwitLocation>) bundle
							.getSerializable("locations");
					mMyLocation = (TwitLocation) bundle
							.getSerializable("mylocation");
				}
			}
		}
		// centerMap runs after a restore too, so with a non-empty location map the restored center
		// is replaced by the computed one.
		centerMap();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the state now.
		outState.putInt("mapcenterlatititude", mMapView.getMapCenter().getLatitudeE6());
		outState.putInt("mapcenterlongititude", mMapView.getMapCenter().getLongitudeE6());
		outState.putSerializable("locations", mLocationMap);
		outState.putSerializable("mylocation", mMyLocation);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// Returning from another screen makes the map tappable again.
		mMapView.setClickable(true);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Bound in onStart and unbound in onStop, so the service is available only while the
		// activity is visible; BIND_AUTO_CREATE starts it if needed.
		Intent icycle = new Intent(getBaseContext(), AlrozoService.class);
		log.fine("190 bind Service");
		bindService(icycle, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mConnection != null) {
			unbindService(mConnection);
		}
	}

	/**
	 * Up and down on the D-pad zoom; back clears "showmap". Every key still goes to super, so back
	 * still closes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP: {
			mc.zoomIn();
			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			mc.zoomOut();
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			// set preference showmap to false
			SharedPreferences settings = getSharedPreferences(
					"AlrozoPreferences", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("showmap", false);
			editor.commit();
			break;
		}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Square hit box: both distances must be under 20. E.g. (100,100) against (115,85) gives 15
	 * and 15, a hit; against (120,100) it gives 20, which is not under 20, so a miss.
	 */
	private boolean isAt(Point point1, Point point2) {
		boolean flag = false;
		int dx = point1.x - point2.x;
		int dy = point1.y - point2.y;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dx < 20 && dy < 20) {
			flag = true;
		}

		return flag;
	}

	/**
	 * One pass sums the coordinates and tracks the bounding box; nothing happens when the map is
	 * null or empty. E.g. latitudes 10 and 20 average to 15 when the own location is unset.
	 */
	private void centerMap() {
		double mylatitude;
		double mylongitude;
		// The ±180 starting values are replaced by the first location's coordinates.
		double maxLat = -180;
		double maxLong = -180;
		double minLat = 180;
		double minLong = 180;
		double avLat;
		double avLong;

		if (mLocationMap != null) {
			if (mLocationMap.size() > 0) {
				avLat = 0;
				avLong = 0;
				// find min and max latitude and longitude
				for (Iterator<String> iterator = mLocationMap.keySet()
						.iterator(); iterator.hasNext();) {
					String scname = iterator.next();
					TwitLocation l = mLocationMap.get(scname);
					avLat += l.getLatitude();
					avLong += l.getLongitude();
					if (l.getLatitude() > maxLat) {
						maxLat = l.getLatitude();
					}
					if (l.getLongitude() > maxLong) {
						maxLong = l.getLongitude();
					}
					if (l.getLatitude() < minLat) {
						minLat = l.getLatitude();
					}
					if (l.getLongitude() < minLong) {
						minLong = l.getLongitude();
					}
				}

				if (mMyLocation != null && mMyLocation.notIsZero()) {
					mylatitude = mMyLocation.getLatitude();
					mylongitude = mMyLocation.getLongitude();
				} else {
					mylatitude = avLat / mLocationMap.size();
					mylongitude = avLong / mLocationMap.size();
				}

				// define map center
				int latitude = (int) (mylatitude * 1E6D);
				int longitude = (int) (mylongitude * 1E6D);
				mMapCenter = new GeoPoint(latitude, longitude);
				mc.setCenter(mMapCenter);

				// Several locations get the span they cover. With exactly one, max and min are
				// equal, so it gets the fixed span: 500000 and 1000000 are microdegrees, 0.5
				// degrees of latitude by 1 degree of longitude.
				if (mLocationMap.size() > 1 || maxLat - minLat > 2
						|| maxLong - minLong > 1) {
					// The span is the box size in microdegrees, e.g. latitudes 10 to 20 give
					// 10000000.
					mc.zoomToSpan((int) ((maxLat - minLat) * 1E6D),
							(int) ((maxLong - minLong) * 1E6D));
				} else {
					mc.zoomToSpan(500000, 1000000);
				}
			}
		}
	}

	/**
	 * Collects the names of all locations that isCloseTo reports near the tapped one; the name
	 * serves as both key and value, so repeated names collapse into one. Two or more names open
	 * the list screen with request 21, and a single name opens its profile directly.
	 */
	private void displayLocation(TwitLocation location) {
		Intent i = new Intent(this, DisplayLocationActivity.class);
		// get the users closeby
		HashMap<String, String> locationNames = new HashMap<String, String>();
		for (Iterator<String> iterator = mLocationMap.keySet().iterator(); iterator
				.hasNext();) {
			String scname = iterator.next();
			TwitLocation l = mLocationMap.get(scname);
			if (l.isCloseTo(location)) {
				locationNames.put(l.getLocationName(), l.getLocationName());
			}
		}
		if (locationNames.size() > 1) {
			Bundle b = new Bundle();
			b.putSerializable("usernames", locationNames);
			i.putExtra("bundle", b);
			startActivityForResult(i, 21);
		} else if (locationNames.size() == 1) {
			String keyUserName = locationNames.keySet().iterator().next();
			viewProfile(locationNames.get(keyUserName));
		}
	}

	/**
	 * Opens the user database for reading only long enough to fetch the user, closes it, then
	 * passes the user's fields as extras to the profile screen with request 41.
	 */
	private void viewProfile(String nameSelected) {
		uDb = new UserDbAdapter(getApplicationContext());
		uDb.openForRead();
		User mUser = uDb.fetchUser(nameSelected);
		uDb.close();

		Intent intent = new Intent(this, ShowUserActivity.class);
		intent.putExtra("userscreenname", mUser.getScreenName());
		intent.putExtra("username", mUser.getName());
		intent.putExtra("location", mUser.getLocation());
		intent.putExtra("description", mUser.getDescription());
		intent.putExtra("protected", mUser.isProtected());
		intent.putExtra("nroffollowers", mUser.getFollowers_count());

		startActivityForResult(intent, 41);
	}

	/**
	 * Each compose launcher passes a title and its own request code, which onActivityResult uses
	 * to decide what to do with the returned text.
	 */
	private void sendReply(String userName) {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("user", userName);
		i.putExtra("title", "@Reply to ");
		startActivityForResult(i, 4);
	}

	private void tweet() {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("title", "Tweet!");
		startActivityForResult(i, 42);
	}

	private void makeDirectMessage(String userName) {
		Intent i = new Intent(this, EditBoxActivity.class);
		i.putExtra("user", userName);
		i.putExtra("title", "DM to ");
		startActivityForResult(i, 14);
	}

	/**
	 * Drops the text when the service is not bound; a RemoteException is logged and not rethrown.
	 */
	private void updateStatus(String text) {
		if (mService != null) {
			try {
				mService.updateStatus(text);
			} catch (RemoteException e) {
				log.severe("446 " + e.getMessage());
			}
		}

	}

}
