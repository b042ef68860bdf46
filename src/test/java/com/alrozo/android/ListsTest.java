/*
 * Covers lists through the app's screens against the stub servers: showing a list's details and
 * subscribing to it across a screen rotation, showing a selected list as the timeline and
 * favouriting from it, creating a public list, and telling a user who has no lists. Each test
 * checks the stub server's state under its lock once the service thread has caught up.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrozo.android.db.ListsDbAdapter;
import com.alrozo.android.dialog.ListMenu;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.list.CreateList;
import com.alrozo.android.list.FriendListsMenu;
import com.alrozo.android.list.ListsRadioMenu;
import com.alrozo.android.list.ShowListInfo;
import com.alrozo.android.twitter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Lists. */
public class ListsTest extends AlrozoTestCase {

	/**
	 * Only the key-down event is sent, because the tests call onKeyDown directly rather than
	 * dispatching a full press as back does.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void myListsSubscribeAndShowTheSubscriptions() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Lists");
		choose(alrozo, ListMenu.class, "Lists");
		// The screen is built here rather than through open because its controller is needed later
		// to recreate it.
		ActivityController<FriendListsMenu> screen = Robolectric.buildActivity(FriendListsMenu.class,
				shadowOf(alrozo).getNextStartedActivity()).setup();
		FriendListsMenu lists = screen.get();
		assertEquals("alice's lists", lists.getIntent().getStringExtra("title"));
		tapRow(lists, "friends");
		ShowListInfo info = open(lists, ShowListInfo.class);
		assertEquals("friends", text(info.getWindow().getDecorView(), R.id.list_name));
		// The member count of 2 comes from the seed.
		assertEquals("2", text(info.getWindow().getDecorView(), R.id.members));

		ListView view = lists.findViewById(android.R.id.list);
		// A long press on the first row asks for confirmation. The activity is then recreated, and
		// the confirmation is answered on the new instance.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		// the screen turns while the question is asked
		lists = screen.recreate().get();
		MessageActivity confirm = open(lists, MessageActivity.class);
		confirm.findViewById(R.id.ok).performClick();
		returnTo(lists, confirm);
		lists.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		returnTo(alrozo, lists);
		// The subscription is made on the executor thread, so the test waits until the second
		// seeded list on the server lists the signed-in user among its subscribers.
		waitFor("the subscription", () -> server(s -> s.lists.get(1).subscribers.contains(s.user("alice"))));

		menu(alrozo, "Lists");
		choose(alrozo, ListMenu.class, "Subscribed lists");
		assertEquals("friends", String.valueOf(open(alrozo, FriendListsMenu.class).getListAdapter().getItem(0)));
	}

	@Test
	public void aSelectedListIsShownAsATimeline() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Lists");
		choose(alrozo, ListMenu.class, "Select list");
		ListsRadioMenu radio = open(alrozo, ListsRadioMenu.class);
		ListsDbAdapter stored = new ListsDbAdapter(app);
		stored.open();
		// The list id stored locally must equal the server's id as text, since later requests put
		// it into list paths.
		assertEquals(server(s -> s.lists.get(1).id) + "", stored.getList("friends").getId());
		stored.close();
		radio.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		returnTo(alrozo, radio);
		// Both the title and the three rows come only after the list timeline has been fetched and
		// broadcast.
		waitFor("the list timeline", () -> alrozo.getTitle().toString().equals("List friends") && rows(alrozo) == 3);
		tweetMenu(alrozo, "Good morning, microblog!", "Favorite");
		ImageView star = row(alrozo, rowOf(alrozo, "Good morning, microblog!")).findViewById(R.id.star);
		// The star changes as soon as the choice is made; the server gets the favourite later,
		// which the next line waits for.
		assertEquals(R.drawable.starfav, shadowOf(star.getDrawable()).getCreatedFromResId());
		waitFor("the favourite", () -> server(s -> s.user("alice").favorites.stream().anyMatch(p -> p.user.screenName.equals("carol"))));
	}

	@Test
	public void createAList() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Lists");
		choose(alrozo, ListMenu.class, "Create list");
		CreateList create = open(alrozo, CreateList.class);
		((android.widget.TextView) create.findViewById(R.id.list_name)).setText("family");
		((CheckBox) create.findViewById(R.id.checkbox)).setChecked(true);
		create.findViewById(R.id.ok).performClick();
		returnTo(alrozo, create);
		waitFor("the new list", () -> server(s -> s.lists.stream().anyMatch(l -> l.name.equals("family")
				&& l.mode.equals("public") && l.owner.screenName.equals("alice"))));
	}

	@Test
	public void someoneWithoutListsIsTold() {
		// This seeded account owns no lists, so the lists request yields null and the app shows a
		// message instead of a list.
		prefs.edit().putString("username", "carol").putString("password", "singer").commit();
		Alrozo alrozo = startAlrozo();
		waitFor("carol's timeline", () -> rows(alrozo) > 0);
		menu(alrozo, "Lists");
		choose(alrozo, ListMenu.class, "Lists");
		MessageActivity message = open(alrozo, MessageActivity.class);
		assertTrue(message.getIntent().getStringExtra("messagetext").equals("carol has no lists"));
	}
}
