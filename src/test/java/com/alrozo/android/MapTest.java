/*
 * Drives the map screen reached through Settings > "Show map", with the platform Geocoder replaced
 * by a shadow that resolves names to two fixed places. Each test taps a place by projecting its
 * latitude and longitude to pixels on the MapView and dispatching a touch-down there. It then
 * follows the screen the tap opens. Where several users stand close, a list of them opens, and a
 * row opens a profile. A lone marker opens the profile directly. Each test ends by sending a DM or
 * a reply and waiting for it to arrive.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.SettingsMenu;
import com.alrozo.android.dialog.ShowUserActivity;
import com.alrozo.android.map.AlrozoMap;
import com.alrozo.android.map.DisplayLocationActivity;
import com.alrozo.android.twitter.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The map of where the statuses were sent from. */
@Config(shadows = MapTest.PlacesGeocoder.class)
public class MapTest extends AlrozoTestCase {

	/** The host's geocoder: it knows two places. */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * Shadow for Geocoder.getFromLocationName that ignores maxResults and always answers one
		 * address: "Oxford" gets 51.75,-1.25 and every other name gets 52.37,4.89.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			Address address = new Address(Locale.UK);
			address.setLatitude(name.equals("Oxford") ? 51.75 : 52.37);
			address.setLongitude(name.equals("Oxford") ? -1.25 : 4.89);
			return List.of(address);
		}
	}

	/**
	 * Needs a signed-in Alrozo on screen, and returns the map activity that the menu choice
	 * started.
	 */
	private static AlrozoMap showMap(Alrozo alrozo) {
		menu(alrozo, "Settings");
		choose(alrozo, SettingsMenu.class, "Show map");
		return open(alrozo, AlrozoMap.class);
	}

	private static void tap(AlrozoMap map, double latitude, double longitude) {
		MapView view = map.findViewById(R.id.mapview);
		// Multiplying by 1E6 and casting gives the integer microdegrees GeoPoint takes, e.g. 51.75
		// becomes 51750000, the same form as the literal points in the tests.
		Point point = view.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent; idle() follows so that whatever the tap starts has been
		// recorded before the caller opens it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		idle();
	}

	@Test
	public void usersStandingCloseAreListedThenTheProfileSendsADirectMessage() {
		Alrozo alrozo = startSignedIn();
		AlrozoMap map = showMap(alrozo);
		// Oxford and Amsterdam both fit the map's width
		MapView view = map.findViewById(R.id.mapview);
		int oxford = view.getProjection().toPixels(new GeoPoint(51750000, -1250000), null).x;
		// The x distance between the two places must not exceed the view's width, so both markers
		// are on screen when one is tapped.
		assertTrue(view.getProjection().toPixels(new GeoPoint(52370000, 4890000), null).x - oxford <= view.getWidth());
		tap(map, 52.37, 4.89);
		DisplayLocationActivity close = open(map, DisplayLocationActivity.class);
		// Tapping Amsterdam lists the two users standing there; choosing bob closes the list and
		// opens his profile from the map.
		assertEquals(2, rows(close));
		tapRow(close, "bob");
		returnTo(map, close);
		ShowUserActivity profile = open(map, ShowUserActivity.class);
		assertEquals("bob", text(profile.getWindow().getDecorView(), R.id.user_screen_name));
		profile.findViewById(R.id.dm).performClick();
		returnTo(map, profile);
		type(map, EditBoxActivity.class, R.id.dialog_text, "seen you on the map", R.id.dialog_submit);
		// Polls until the stub server's first stored message carries the DM text.
		waitFor("the DM", () -> server(s -> s.messages.get(0).text.equals("seen you on the map")));
	}

	@Test
	public void aLonelyMarkerOpensTheProfileAndItsReply() {
		Alrozo alrozo = startSignedIn();
		AlrozoMap map = showMap(alrozo);
		tap(map, 51.75, -1.25);
		ShowUserActivity profile = open(map, ShowUserActivity.class);
		assertEquals("alice", text(profile.getWindow().getDecorView(), R.id.user_screen_name));
		profile.findViewById(R.id.reply).performClick();
		returnTo(map, profile);
		type(map, EditBoxActivity.class, R.id.dialog_text, "hi from the map", R.id.dialog_submit);
		waitFor("the reply", () -> posted("alice", "@alice hi from the map"));
	}
}
