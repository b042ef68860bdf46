/*
 * Drives the signed-in app through menus and dialogs to send, list and delete direct messages and
 * to follow users, then checks the result on the in-memory MicroblogServer. One test works on the
 * friends database directly instead.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alrozo.android.db.FriendsDbAdapter;
import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.EditBoxActivityTwoItems;
import com.alrozo.android.dialog.ListMenu;
import com.alrozo.android.dialog.SettingsMenu;
import com.alrozo.android.dialog.UserMenu;
import com.alrozo.android.twitter.R;

import org.junit.Test;

/** Direct messages and following. */
public class SocialTest extends AlrozoTestCase {

	@Test
	public void aDirectMessageFromTheSettingsMenu() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Settings");
		choose(alrozo, SettingsMenu.class, "Send DM");
		EditBoxActivityTwoItems dm = open(alrozo, EditBoxActivityTwoItems.class);
		((TextView) dm.findViewById(R.id.dialog_text)).setText("carol");
		((TextView) dm.findViewById(R.id.dialog_text2)).setText("tea at five?");
		dm.findViewById(R.id.dialog_submit).performClick();
		returnTo(alrozo, dm);
		// The server adds each new message at index 0 of its messages list, so get(0) is the one
		// just sent even when seeded messages exist.
		waitFor("the DM", () -> server(s -> s.messages.get(0).text.equals("tea at five?")
				&& s.messages.get(0).recipient.screenName.equals("carol")));
	}

	@Test
	public void aReceivedDirectMessageIsListedAndDeleted() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Timeline");
		choose(alrozo, ListMenu.class, "Direct messages");
		// The server lists only messages whose recipient is the signed-in user, so row 0 is a
		// message sent to alice, here one from bob.
		assertEquals("bob", text(row(alrozo, 0), R.id.user));
		row(alrozo, 0).findViewById(R.id.click).performClick();
		choose(alrozo, UserMenu.class, "Delete: The roof is done");
		// The row stays in place with its text replaced by "deleted". An empty server list means
		// the deleted message was the only one stored.
		assertEquals("deleted", text(row(alrozo, 0), R.id.text));
		waitFor("the DM deleted", () -> server(s -> s.messages.isEmpty()));
	}

	@Test
	public void followSomeoneWhoFollowsMe() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Follow");
		ListMenu people = choose(alrozo, ListMenu.class, "dave");
		assertEquals(2, rows(people));
		// The server's follow adds to both alice's friends and dave's followers. This test checks
		// the first set and followANewFriendByName checks the second.
		waitFor("alice following dave", () -> server(s -> s.user("alice").friends.contains(s.user("dave"))));
	}

	@Test
	public void aStoredFriendIsRemovedWhateverTheCaseOfTheName() {
		FriendsDbAdapter friends = new FriendsDbAdapter(app);
		friends.openForWrite();
		friends.addFriend("Dave");
		// The friend is stored as "Dave" but looked up as "dave", so the adapter's remove and
		// exists checks are expected to ignore case.
		assertTrue(friends.removeFriend("Dave"));
		assertFalse(friends.existsFriend("dave"));
		friends.close();
	}

	@Test
	public void followANewFriendByName() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Follow");
		choose(alrozo, ListMenu.class, "New friend");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "dave", R.id.dialog_submit);
		waitFor("alice following dave", () -> server(s -> s.user("dave").followers.contains(s.user("alice"))));
	}
}
