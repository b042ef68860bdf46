/*
 * One test of a cold start, following the splash's service start through login to the first
 * timeline rows, checked against the seeded server.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.alrozo.android.dialog.LoginActivity;
import com.alrozo.android.twitter.AlrozoService;
import com.alrozo.android.twitter.R;

import org.junit.Test;

public class StartTest extends AlrozoTestCase {

	/** Splash, the service, the login screen, then alice's timeline under its title. */
	@Test
	public void firstStartAsksForCredentialsThenShowsTheTimeline() {
		Alrozo alrozo = startAlrozo();
		LoginActivity login = open(alrozo, LoginActivity.class);
		Splash splash = open(alrozo, Splash.class);
		// getNextStartedService takes the recorded startService intent off the shadow, so this
		// checks that the splash started AlrozoService.
		assertEquals(AlrozoService.class.getName(),
				shadowOf(splash).getNextStartedService().getComponent().getClassName());

		((EditText) login.findViewById(R.id.login_user_name)).setText("alice");
		((EditText) login.findViewById(R.id.login_password)).setText("wonderland");
		((Button) login.findViewById(R.id.login_submit)).performClick();
		returnTo(alrozo, login);

		waitFor("the friends timeline", () -> rows(alrozo) > 0);
		assertEquals("Friends timeline", alrozo.getTitle().toString());
		assertEquals("bob", text(row(alrozo, 0), R.id.user));
		assertEquals("@alice lunch at noon?", text(row(alrozo, 0), R.id.text));
		// The date field is expected to end with the source the server reports, "web", and bob's
		// location.
		assertTrue(text(row(alrozo, 0), R.id.date).contains(" from web in Amsterdam"));
	}
}
