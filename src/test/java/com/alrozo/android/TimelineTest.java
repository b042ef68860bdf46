/*
 * Exercises the timeline screen of a signed-in app: row icons, the timeline menu, tweeting from
 * dialogs and from the status box, the per-tweet menu and the service's periodic refresh. Most
 * tests act through the UI and then wait for the effect on the in-memory server or in the rows.
 * The refresh test instead takes the service's scheduled task and runs it by hand.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.HashTagDialog;
import com.alrozo.android.dialog.ListMenu;
import com.alrozo.android.dialog.SettingsMenu;
import com.alrozo.android.twitter.R;
import com.alrozo.stubs.MicroblogServer;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The timelines, tweeting and the tweet menu. */
public class TimelineTest extends AlrozoTestCase {

	/**
	 * Reads the seeded account straight from the shared server object, whose lookups ignore case.
	 */
	private static MicroblogServer.User alice() {
		return stubs.microblog.user("alice");
	}

	@Test
	public void rowsShowTheFavouriteStarAndTheProfilePicture() {
		Alrozo alrozo = startSignedIn();
		View favourite = row(alrozo, rowOf(alrozo, "Fixing the roof today"));
		View other = row(alrozo, rowOf(alrozo, "Good morning, microblog!"));
		// getCreatedFromResId gives the drawable resource each star was loaded from, so favourite
		// and plain rows are told apart by resource rather than by pixels.
		assertEquals(R.drawable.starfav, shadowOf(((ImageView) favourite.findViewById(R.id.star)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.starnonfav, shadowOf(((ImageView) other.findViewById(R.id.star)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, favourite.findViewById(R.id.picture).getVisibility());
	}

	@Test
	public void theTimelineMenuSwitchesTimelines() {
		Alrozo alrozo = startSignedIn();
		// Each pair is a menu entry and the only status text that timeline is expected to show,
		// one row each.
		String[][] timelines = { { "My favorites", "Fixing the roof today" }, { "@Replies", "@alice lunch at noon?" },
				{ "My tweets", "Down the rabbit hole again" }, { "Direct messages", "The roof is done" } };
		for (String[] timeline : timelines) {
			menu(alrozo, "Timeline");
			choose(alrozo, ListMenu.class, timeline[0]);
			assertEquals(1, rows(alrozo));
			assertEquals(timeline[1], text(row(alrozo, 0), R.id.text));
		}
		// After the loop the title belongs to the last timeline chosen, Direct messages.
		assertEquals("DMs", alrozo.getTitle().toString());
	}

	@Test
	public void aTweetReachesTheServerWithTheHashTagAndComesBack() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Settings");
		choose(alrozo, SettingsMenu.class, "Hash tag");
		// The hash tag is appended to the next tweet as " #alrozo", which is the text the server
		// check below expects.
		type(alrozo, HashTagDialog.class, R.id.dialog_text, "alrozo", R.id.dialog_submit);
		menu(alrozo, "Tweet");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "Tea time", R.id.dialog_submit);
		waitFor("the tweet on the server", () -> posted("alice", "Tea time #alrozo"));
		// Row 0 is the newest status, because the server adds statuses at index 0 and returns them
		// in that order.
		waitFor("the tweet in the timeline", () -> text(row(alrozo, 0), R.id.text).equals("Tea time #alrozo"));
	}

	@Test
	public void enterInTheStatusBoxOfTheMainScreenTweets() {
		// The preference is committed before startSignedIn so the main screen is built with it.
		// Both status-box tests do this before looking up R.id.status.
		prefs.edit().putBoolean("editboxvertical", true).commit();
		Alrozo alrozo = startSignedIn();
		TextView box = alrozo.findViewById(R.id.status);
		box.setText("Typed on the main screen");
		box.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter empties the box at once, while the post reaches the server separately.
		assertEquals("", box.getText().toString());
		waitFor("the tweet on the server", () -> posted("alice", "Typed on the main screen"));
	}

	@Test
	public void theStatusBoxHoldsAtMost140CharactersAndTurnsRed() {
		prefs.edit().putBoolean("editboxvertical", true).commit();
		Alrozo alrozo = startSignedIn();
		TextView box = alrozo.findViewById(R.id.status);
		// Worked limits: 129 x's plus one more make 130 characters, at which the text is expected
		// to turn dark red (0xFF660000). Ten y's then reach 140, and the extra z is refused,
		// leaving 140 characters in plain red.
		box.setText("x".repeat(129));
		box.append("x");
		assertEquals(0xFF660000, box.getCurrentTextColor());
		box.append("y".repeat(10));
		assertEquals(140, box.getText().length());
		box.append("z");
		assertEquals(140, box.getText().length());
		assertEquals(Color.RED, box.getCurrentTextColor());
	}

	@Test
	public void theTweetMenuReplies() {
		Alrozo alrozo = startSignedIn();
		tweetMenu(alrozo, "Fixing the roof today", "Reply to bob");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "nice roof", R.id.dialog_submit);
		// A reply is posted as "@bob " followed by the typed text.
		waitFor("the reply", () -> posted("alice", "@bob nice roof"));
	}

	@Test
	public void theTweetMenuSendsADirectMessageToTheUser() {
		Alrozo alrozo = startSignedIn();
		tweetMenu(alrozo, "Fixing the roof today", "Send DM to bob");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "need help?", R.id.dialog_submit);
		// New messages sit at index 0 on the server, so get(0) is this one.
		waitFor("the DM", () -> server(s -> s.messages.get(0).text.equals("need help?")
				&& s.messages.get(0).recipient.screenName.equals("bob")));
	}

	@Test
	public void theTweetMenuRetweets() {
		Alrozo alrozo = startSignedIn();
		tweetMenu(alrozo, "Good morning, microblog!", "Retweet");
		// The server makes a retweet a new status at index 0 whose retweetOf points at the
		// original, and the original's text is what is compared here.
		waitFor("the retweet", () -> server(s -> s.posts.get(0).retweetOf != null
				&& s.posts.get(0).retweetOf.text.equals("Good morning, microblog!")));
		// The timeline row is expected to show the original text with alice as retweeter, not the
		// server's "RT @carol: " text.
		waitFor("the retweet in the timeline", () -> "alice".equals(text(row(alrozo, 0), R.id.retweetedby))
				&& text(row(alrozo, 0), R.id.text).equals("Good morning, microblog!"));
	}

	@Test
	public void theTweetMenuAndTheStarToggleTheFavourite() {
		Alrozo alrozo = startSignedIn();
		tweetMenu(alrozo, "Good morning, microblog!", "Favorite");
		// "Good morning" is carol's and "Fixing the roof" is bob's, so favourites are told apart
		// by author in alice's favorites set.
		waitFor("the favourite", () -> server(s -> alice().favorites.stream().anyMatch(p -> p.user.screenName.equals("carol"))));
		tweetMenu(alrozo, "Fixing the roof today", "Undo Favorite");
		waitFor("no more favourite", () -> server(s -> alice().favorites.stream().noneMatch(p -> p.user.screenName.equals("bob"))));
		// Tapping the star toggles the favourite back on without going through the menu.
		row(alrozo, rowOf(alrozo, "Fixing the roof today")).findViewById(R.id.star).performClick();
		waitFor("the favourite again", () -> server(s -> alice().favorites.stream().anyMatch(p -> p.user.screenName.equals("bob"))));
	}

	@Test
	public void myOwnTweetCanBeDeletedOnTheFriendsTimeline() {
		Alrozo alrozo = startSignedIn();
		int mine = rowOf(alrozo, "Down the rabbit hole again");
		tweetMenu(alrozo, "Down the rabbit hole again", "Delete: ");
		// The deleted row keeps its position, showing "deleted" in grey 0xFFAAAAAA rather than
		// disappearing.
		assertEquals("deleted", text(row(alrozo, mine), R.id.text));
		assertEquals(0xFFAAAAAA, ((TextView) row(alrozo, mine).findViewById(R.id.text)).getCurrentTextColor());
		// The server removes a destroyed status from its posts, so this waits for the text to be
		// gone.
		waitFor("the status gone", () -> !posted("alice", "Down the rabbit hole again"));
	}

	@Test
	public void theServiceRefreshesEveryRefreshPeriodAndNewStatusesAppear() throws Exception {
		Alrozo alrozo = startSignedIn();
		// the UI settings change the period while the service runs
		prefs.edit().putInt("refreshperiod", 7).commit();
		// mExecutor is read by reflection from the running service, and the head of its queue is
		// taken to be the pending refresh.
		ScheduledThreadPoolExecutor executor = ReflectionHelpers.getField(service(), "mExecutor");
		RunnableScheduledFuture<?> refresh = (RunnableScheduledFuture<?>) executor.getQueue().peek();
		// Scheduled before the period change, it still has over two minutes left. Removing it from
		// the queue lets the test run it by hand without the executor also firing it.
		assertTrue(refresh.getDelay(TimeUnit.SECONDS) > 2 * 60);
		executor.remove(refresh);

		// carol posts straight to the server with basic authentication, bypassing the app, so the
		// status is new to it.
		HttpPost post = new HttpPost("http://api.twitter.com/1/statuses/update.xml");
		post.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:singer".getBytes()));
		post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("status", "Afternoon news"))));
		assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
		// The top row is not yet the new status, which shows the app has not fetched it before the
		// refresh.
		assertNotEquals("Afternoon news", text(row(alrozo, 0), R.id.text));
		// three minutes pass: the host runs the scheduled refresh, which sets the next one seven minutes on
		refresh.run();
		waitFor("the new status", () -> text(row(alrozo, 0), R.id.text).equals("Afternoon news"));
		// The run rescheduled itself with the new period, so more than six of the seven minutes
		// remain.
		assertTrue(((RunnableScheduledFuture<?>) executor.getQueue().peek()).getDelay(TimeUnit.SECONDS) > 6 * 60);
	}
}
