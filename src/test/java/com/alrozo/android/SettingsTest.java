/*
 * Walks the Settings menu from a signed-in timeline, with settings() opening the menu and choosing
 * a row. Each test then checks the screen that opened or the preferences it saved. Several screens
 * save only when left with Back, so those tests press Back before reading prefs.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alrozo.android.dialog.CheckBoxMenu;
import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.LogMenu;
import com.alrozo.android.dialog.LoginActivity;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.dialog.SettingsMenu;
import com.alrozo.android.dialog.ShowMyProfile;
import com.alrozo.android.dialog.UISettings;
import com.alrozo.android.lang.AdvancedLanguageSettings;
import com.alrozo.android.twitter.R;

import org.junit.Test;

/** The settings menu. */
public class SettingsTest extends AlrozoTestCase {

	/**
	 * One key event reused for every Back press sent through onKeyDown.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	private static void settings(Alrozo alrozo, String row) {
		menu(alrozo, "Settings");
		choose(alrozo, SettingsMenu.class, row);
	}

	@Test
	public void uiSettingsAreSaved() {
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "UI settings");
		UISettings ui = open(alrozo, UISettings.class);
		EditText tweets = ui.findViewById(R.id.nr_of_tweets);
		tweets.setText("");
		// The tweet-count field keeps digits only: appending "2x" leaves "2".
		tweets.append("2x");
		assertEquals("2", tweets.getText().toString());
		ui.findViewById(R.id.advanced_language_settings).performClick();
		AdvancedLanguageSettings advanced = open(ui, AdvancedLanguageSettings.class);
		advanced.findViewById(R.id.more_languages).performClick();
		CheckBoxMenu languages = open(advanced, CheckBoxMenu.class);
		// The extra-languages menu lists 34 rows.
		assertEquals(34, rows(languages));
		languages.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		returnTo(advanced, languages);
		((EditText) advanced.findViewById(R.id.language_confidence_factor)).setText("0.3");
		advanced.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		returnTo(ui, advanced);
		// The confidence factor is saved when the advanced screen closes with Back. The tweet
		// count is saved as an int only when the UI settings close.
		assertEquals("0.3", prefs.getString("languageconfidencefactor", null));
		ui.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		returnTo(alrozo, ui);
		assertEquals(2, prefs.getInt("numberoftweets", 0));
	}

	@Test
	public void turningTweetLocationOnShowsTheMessageFirstThenSaves() {
		prefs.edit().putBoolean("tweetlocation", false).commit();
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "UI settings");
		UISettings ui = open(alrozo, UISettings.class);
		// With tweet location switched on, the first Back shows a message instead of closing. Its
		// OK then finishes the settings and saves the setting.
		ui.findViewById(R.id.tweet_location).performClick();
		back(ui);
		assertFalse(ui.isFinishing());
		MessageActivity message = open(ui, MessageActivity.class);
		message.findViewById(R.id.ok).performClick();
		returnTo(ui, message);
		assertTrue(ui.isFinishing());
		assertTrue(prefs.getBoolean("tweetlocation", false));
	}

	@Test
	public void myProfile() {
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "My profile");
		ShowMyProfile profile = open(alrozo, ShowMyProfile.class);
		assertEquals("alice", text(profile.getWindow().getDecorView(), R.id.screen_name));
		// The stub server reports 2 following and 3 followers for alice.
		assertEquals("2", text(profile.getWindow().getDecorView(), R.id.following));
		assertEquals("3", text(profile.getWindow().getDecorView(), R.id.followers));
	}

	@Test
	public void tweetsFromAUser() {
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "Tweets from a user");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "carol", R.id.dialog_submit);
		// The title, the single row and its text are polled together because the timeline loads in
		// the background.
		waitFor("carol's messages", () -> alrozo.getTitle().toString().equals("carol's messages")
				&& rows(alrozo) == 1 && text(row(alrozo, 0), R.id.text).equals("Good morning, microblog!"));
		// a name the server doesn't know: carol's tweets don't stay under it
		settings(alrozo, "Tweets from a user");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "nobody", R.id.dialog_submit);
		// For an unknown name the title changes at once and the list is emptied.
		assertEquals("nobody's messages", alrozo.getTitle().toString());
		assertEquals(0, rows(alrozo));
	}

	@Test
	public void useStatusNetSwitchItsServerAndUseTwitter() {
		// StatusNet server and credentials are preset, so choosing Use StatusNet loads bob's
		// three-row timeline.
		prefs.edit().putString("servername", "localhost/api").putString("laconicausername", "bob")
				.putString("laconicapassword", "builder").commit();
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "Use StatusNet");
		assertTrue(prefs.getBoolean("uselaconica", false));
		waitFor("bob's timeline from StatusNet", () -> rows(alrozo) == 3);
		settings(alrozo, "Switch StatusNet server");
		type(alrozo, EditBoxActivity.class, R.id.dialog_text, "127.0.0.1/api", R.id.dialog_submit);
		assertEquals("127.0.0.1/api", prefs.getString("servername", null));
		settings(alrozo, "Set StatusNet credentials");
		// Set StatusNet credentials is only checked to open the login screen.
		open(alrozo, LoginActivity.class);
		settings(alrozo, "Use Twitter");
		assertFalse(prefs.getBoolean("uselaconica", true));
		// Use Twitter clears uselaconica and leaves the Twitter user name as it was.
		assertEquals("alice", prefs.getString("username", null));
	}

	@Test
	public void helpOpensTheBrowser() {
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "Help");
		Intent browser = shadowOf(alrozo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Help sends an ACTION_VIEW intent for the app's help page.
		assertTrue(browser.getDataString().endsWith("/help/help.html"));
	}

	@Test
	public void theLogLevelIsStored() {
		Alrozo alrozo = startSignedIn();
		settings(alrozo, "Log level");
		LogMenu log = open(alrozo, LogMenu.class);
		((RadioGroup) log.findViewById(R.id.menu)).check(2);
		log.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals("debug", prefs.getString("loglevel", null));
	}
}
