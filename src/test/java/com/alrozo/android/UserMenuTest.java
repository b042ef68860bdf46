/*
 * Tests each entry of the user menu. openUserMenu taps a user's name on the first matching row,
 * and userMenu then taps a menu row and returns to the main activity. Each test checks the effect
 * on the server, in a started intent, in a follow-up activity or in the user database.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.alrozo.android.db.UserDbAdapter;
import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.dialog.ShowUserActivity;
import com.alrozo.android.dialog.UserMenu;
import com.alrozo.android.lang.SetFriendLanguageActivity;
import com.alrozo.android.list.FriendListsMenu;
import com.alrozo.android.twitter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The user menu, opened by tapping a user's name on a row. */
public class UserMenuTest extends AlrozoTestCase {

	/**
	 * Scans the rows from the top, so when a user has several rows the first is used. A user with
	 * no row fails the test.
	 */
	private static UserMenu openUserMenu(Alrozo alrozo, String user) {
		for (int i = 0; i < rows(alrozo); i++) {
			if (text(row(alrozo, i), R.id.user).equals(user)) {
				row(alrozo, i).findViewById(R.id.user).performClick();
				return open(alrozo, UserMenu.class);
			}
		}
		throw new AssertionError("no row of " + user);
	}

	private static void userMenu(Alrozo alrozo, String user, String choice) {
		UserMenu menu = openUserMenu(alrozo, user);
		tapRow(menu, choice);
		returnTo(alrozo, menu);
	}

	@Test
	public void theUsersMessagesAndFavorites() {
		Alrozo alrozo = startSignedIn();
		userMenu(alrozo, "bob", "bob's messages");
		waitFor("bob's messages", () -> alrozo.getTitle().toString().equals("bob's messages"));
		// The server's user timeline returns every status by bob, up to the count, and two are
		// expected.
		assertEquals(2, rows(alrozo));
		userMenu(alrozo, "bob", "bob's favorites");
		// bob has no favourites, so the app answers with a toast rather than a new timeline.
		waitFor("the toast", () -> "This user has no favorites".equals(ShadowToast.getTextOfLatestToast()));
		alrozo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		userMenu(alrozo, "alice", "alice's favorites");
		waitFor("alice's favorites", () -> alrozo.getTitle().toString().equals("alice's favorites"));
		// alice's one favourite is bob's "Fixing the roof today", the same status TimelineTest
		// shows with the favourite star.
		assertEquals("Fixing the roof today", text(row(alrozo, 0), R.id.text));
	}

	@Test
	public void stopFollowing() {
		Alrozo alrozo = startSignedIn();
		userMenu(alrozo, "bob", "Stop following");
		waitFor("bob unfollowed", () -> server(s -> !s.user("alice").friends.contains(s.user("bob"))));
	}

	@Test
	public void theUsersWebsite() {
		Alrozo alrozo = startSignedIn();
		userMenu(alrozo, "alice", "View website");
		// alice has a url, so her entry starts a VIEW intent on it instead of showing a message.
		Intent browser = shadowOf(alrozo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://alice.example", browser.getDataString());
		userMenu(alrozo, "bob", "View website");
		// bob's url is empty, so a MessageActivity opens, carrying the text in its messagetext
		// extra.
		MessageActivity message = open(alrozo, MessageActivity.class);
		assertEquals("bob doesn't seem to have a web site", message.getIntent().getStringExtra("messagetext"));
		// OK closes the message and opens nothing else
		message.findViewById(R.id.ok).performClick();
		returnTo(alrozo, message);
		assertEquals(Splash.class.getName(), shadowOf(alrozo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theProfileWithItsReplyAndDmButtons() {
		Alrozo alrozo = startSignedIn();
		userMenu(alrozo, "bob", "View profile");
		ShowUserActivity profile = open(alrozo, ShowUserActivity.class);
		// Name and location come from the server's user answer, which takes them from the seed's
		// user line.
		assertEquals("Bob Builder", text(profile.getWindow().getDecorView(), R.id.user_name));
		assertEquals("Amsterdam", text(profile.getWindow().getDecorView(), R.id.location));
		profile.findViewById(R.id.reply).performClick();
		returnTo(alrozo, profile);
		// The profile's reply button leads to the usual edit box, and the post is expected to
		// start with "@bob ".
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "seen your profile", R.id.dialog_submit);
		waitFor("the reply", () -> posted("alice", "@bob seen your profile"));

		userMenu(alrozo, "bob", "View profile");
		profile = open(alrozo, ShowUserActivity.class);
		profile.findViewById(R.id.dm).performClick();
		returnTo(alrozo, profile);
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "hello Bob", R.id.dialog_submit);
		// New messages sit at index 0 on the server, so get(0) is this one.
		waitFor("the DM", () -> server(s -> s.messages.get(0).text.equals("hello Bob")));
	}

	@Test
	public void theUsersLists() {
		Alrozo alrozo = startSignedIn();
		userMenu(alrozo, "bob", "View lists");
		FriendListsMenu lists = open(alrozo, FriendListsMenu.class);
		// bob's list is expected to be visible to alice. The server hides a list from anyone but
		// its owner unless its mode is public.
		assertEquals(1, rows(lists));
		assertEquals("builders", String.valueOf(lists.getListAdapter().getItem(0)));
	}

	@Test
	public void theUsersLanguageIsKept() {
		prefs.edit().putBoolean("usetranslation", true).commit();
		Alrozo alrozo = startSignedIn();
		userMenu(alrozo, "bob", "Language settings");
		SetFriendLanguageActivity language = open(alrozo, SetFriendLanguageActivity.class);
		((Spinner) language.findViewById(R.id.friend_language)).setSelection(13); // de/German
		// Back on the language screen is expected to store the choice: the test then reads "de"
		// from the user database and sees it again in the reopened menu.
		language.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(alrozo, language);
		UserDbAdapter users = new UserDbAdapter(app);
		users.openForRead();
		assertEquals("de", users.fetchUser("bob").getLanguage());
		users.close();
		UserMenu menu = openUserMenu(alrozo, "bob");
		assertEquals("(language: de/German)", text(menu.getWindow().getDecorView(), R.id.friend_language));
		// one DM row, so each row's position is its result code
		assertEquals("Send DM to bob", String.valueOf(menu.getListAdapter().getItem(0)));
		assertEquals("bob's messages", String.valueOf(menu.getListAdapter().getItem(1)));
	}
}
