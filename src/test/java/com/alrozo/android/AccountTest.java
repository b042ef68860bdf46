/*
 * Exercises login through the app's own screens against the stub servers: new credentials chosen
 * from Settings, a rejected password, an empty field, an unreachable server, and a StatusNet
 * server typed on the login screen.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.alrozo.android.dialog.EditBoxActivity;
import com.alrozo.android.dialog.LoginActivity;
import com.alrozo.android.dialog.SettingsMenu;
import com.alrozo.android.twitter.R;

import org.junit.Test;

/** Logging in and changing the credentials. */
public class AccountTest extends AlrozoTestCase {

	/**
	 * Fills both boxes and presses submit, as a user would. Nothing waits here, so callers follow
	 * with returnTo.
	 */
	private static void logIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_user_name)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void settingsChangeTheTwitterCredentials() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Settings");
		choose(alrozo, SettingsMenu.class, "Set Twitter credentials");
		LoginActivity login = open(alrozo, LoginActivity.class);
		logIn(login, "bob", "builder");
		returnTo(alrozo, login);
		// The new name is already in the preferences before the timeline is checked, and the three
		// rows expected come from the seed.
		assertEquals("bob", prefs.getString("username", null));
		// bob follows alice only: carol's status is gone
		waitFor("bob's timeline", () -> rows(alrozo) == 3);
	}

	@Test
	public void aWrongPasswordAsksAgain() {
		// The stored password does not match the seeded account, so the server rejects it and the
		// login screen opens titled as a wrong password.
		prefs.edit().putString("username", "alice").putString("password", "rabbit").commit();
		Alrozo alrozo = startAlrozo();
		LoginActivity login = open(alrozo, LoginActivity.class);
		assertEquals("Wrong password, please log in", login.getTitle().toString());
	}

	@Test
	public void anEmptyFieldSubmitsNothing() {
		LoginActivity login = open(startAlrozo(), LoginActivity.class);
		logIn(login, "alice", "");
		// With one box empty the login screen stays open, which shows nothing was submitted.
		assertFalse(login.isFinishing());
	}

	@Test
	public void anUnreachableServerIsNamedInTheTitle() {
		// All stub servers are stopped before the app starts, so the credential check meets an
		// IOException and the main title begins with "Twitter unreachable".
		stubs.stop();
		prefs.edit().putString("username", "alice").putString("password", "wonderland").commit();
		Alrozo alrozo = startAlrozo();
		assertTrue(alrozo.getTitle().toString(), alrozo.getTitle().toString().startsWith("Twitter unreachable"));
	}

	@Test
	public void theStatusNetServerTypedOnTheLoginScreenIsUsed() {
		Alrozo alrozo = startAlrozo();
		LoginActivity login = open(alrozo, LoginActivity.class);
		((CheckBox) login.findViewById(R.id.use_laconica)).performClick();
		login.findViewById(R.id.servername).performClick();
		type(login, EditBoxActivity.class, R.id.dialog_text, "localhost/api", R.id.dialog_submit);
		assertEquals("localhost/api", prefs.getString("servername", null));
		logIn(login, "alice", "wonderland");
		returnTo(alrozo, login);
		assertEquals("alice", prefs.getString("laconicausername", null));
		waitFor("the timeline from localhost/api", () -> rows(alrozo) == 4);
	}
}
