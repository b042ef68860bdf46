/*
 * Gives each test a fresh Robolectric run of the app against the stub servers, restarted from the
 * seed file, with the preferences and the app's static flags reset. The helpers drive the real
 * screens: open catches the next started activity, returnTo delivers its result, menu and tapRow
 * press items, and waitFor turns the main looper until a condition that depends on the service
 * thread holds. server reads the microblog stub's state under its lock.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrozo.android.dialog.UserMenu;
import com.alrozo.android.twitter.AlrozoService;
import com.alrozo.android.twitter.R;
import com.alrozo.stubs.MicroblogServer;
import com.alrozo.stubs.Stubs;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs Alrozo under Robolectric, the host, against the stand-ins of stubs/, started anew from the
 * seed for each test. The host's part (binding AlrozoService, delivering a screen's result to its
 * caller) is done here; everything else is the app's own.
 */
@RunWith(AlrozoTestCase.Runner.class)
public abstract class AlrozoTestCase {

	/**
	 * Robolectric, with Apache HttpClient 4.5 as the app brings it: Android's own few
	 * org.apache.http classes are not loaded in its place.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The exclusion applies to the class loader built for each test method, so the
			// org.apache.http classes come from the test classpath.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}


	/**
	 * It is static and also registered as a system property, so a later test, even one in another
	 * sandbox, can stop it.
	 */
	protected static Stubs stubs;
	protected Application app;
	protected SharedPreferences prefs;
	protected ActivityController<Alrozo> alrozo;

	@Before
	public void startHosts() throws Exception {
		// the stand-ins of an earlier test, perhaps of another Robolectric sandbox, free the ports
		Object running = System.getProperties().get("alrozo.stubs");
		if (running instanceof Runnable)
			((Runnable) running).run();
		// Both paths are resolved against the working directory of the test run.
		stubs = new Stubs(Paths.get("stubs/seed.txt"), Paths.get("stubs/stubs.p12"));
		System.getProperties().put("alrozo.stubs", (Runnable) stubs::stop);
		app = RuntimeEnvironment.getApplication();
		// This name matches the service's PREFS_NAME, so the tests write the same values the app
		// reads.
		prefs = app.getSharedPreferences("AlrozoPreferences", 0);
		// statics of the app outlive an activity, as in one process
		com.alrozo.android.Static.Static.firstStart = true;
		ReflectionHelpers.setStaticField(Alrozo.class, "askForCredentialsBusy", false);
	}

	@After
	public void stopAlrozo() {
		// The activity goes through pause, stop and destroy, in the order Android uses.
		if (alrozo != null)
			alrozo.pause().stop().destroy();
	}

	/** The AlrozoService that Alrozo is bound to. */
	protected AlrozoService service() {
		// This relies on Alrozo's mService field holding the service's anonymous Stub, whose
		// synthetic this$0 field points to the enclosing AlrozoService.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(alrozo.get(), "mService"), "this$0");
	}

	/** Alrozo as a user launches it, with alice's account stored: it shows her timeline. */
	protected Alrozo startSignedIn() {
		prefs.edit().putString("username", "alice").putString("password", "wonderland").commit();
		Alrozo alrozo = startAlrozo();
		// A row appears only after the service has fetched, stored and broadcast the friends
		// timeline.
		waitFor("the friends timeline", () -> rows(alrozo) > 0);
		return alrozo;
	}

	/** Alrozo as a user launches it; the host binds AlrozoService when Alrozo asks. */
	protected Alrozo startAlrozo() {
		alrozo = Robolectric.buildActivity(Alrozo.class).setup();
		idle();
		return alrozo.get();
	}

	protected static void idle() {
		// Runs the main-looper tasks that fall due within the next 100 ms of Robolectric's paused
		// clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until the condition holds; the service works on a thread of its own. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 20 s of wall-clock time. Each round idles the looper, checks the
		// condition, and then sleeps 20 ms so the service thread can progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen that the caller started last, opened with the intent it was given. */
	protected static <T extends Activity> T open(Activity caller, Class<T> type) {
		// it may be started from a thread of the caller's
		waitFor(type.getSimpleName(), () -> {
			// peek leaves the intent in place, so the check can repeat; getNextStartedActivity
			// below takes it once it matches.
			Intent next = shadowOf(caller).peekNextStartedActivity();
			return next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(type.getName());
		});
		Intent intent = shadowOf(caller).getNextStartedActivity();
		// The screen is built from the started intent, so it sees the extras its caller put there.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return screen;
	}

	/** Back as the device sends it: the key goes down, then up. */
	protected static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Hands a finished screen's result back to the caller that started it. */
	protected static void returnTo(Activity caller, Activity screen) {
		waitFor(screen.getClass().getSimpleName() + " finished", screen::isFinishing);
		// The Robolectric shadow matches the intent to the caller's request code and calls the
		// caller's onActivityResult with the screen's result.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle();
	}

	/** Taps the row of a list screen that shows the text. */
	protected static void tapRow(Activity screen, String text) {
		ListView list = screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by prefix, and the first match wins.
			if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no row " + text);
	}

	/** Chooses an item of the screen's options menu, as the app builds it. */
	protected static void menu(Activity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		// A new menu is built on every call, so the items reflect the screen's current state.
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				screen.onMenuItemSelected(0, menu.getItem(i));
				idle();
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Opens the list screen the caller started, taps the row and hands its result back. */
	protected static <T extends Activity> T choose(Activity caller, Class<T> type, String row) {
		T screen = open(caller, type);
		tapRow(screen, row);
		returnTo(caller, screen);
		return screen;
	}

	/** Types into the edit box that the caller opened and sends it with its button. */
	protected static void type(Activity caller, Class<? extends Activity> type, int box, String text, int button) {
		Activity screen = open(caller, type);
		((TextView) screen.findViewById(box)).setText(text);
		screen.findViewById(button).performClick();
		returnTo(caller, screen);
	}

	/** A look at the microblog replacement's state, taken under its lock. */
	protected static <T> T server(java.util.function.Function<MicroblogServer, T> look) {
		// Holding the microblog object's monitor keeps this read from interleaving with any code
		// that locks the same object.
		synchronized (stubs.microblog) {
			return look.apply(stubs.microblog);
		}
	}

	/** Whether the replacement holds a status of the user with this text. */
	protected static boolean posted(String user, String text) {
		return server(s -> s.posts.stream().anyMatch(p -> p.user.screenName.equals(user) && p.text.equals(text)));
	}

	protected static int rows(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		return list.getAdapter().getCount();
	}

	/** The row view at the position, as the list draws it. */
	protected static View row(Activity screen, int position) {
		ListView list = screen.findViewById(android.R.id.list);
		// A null convertView makes the adapter build a new view, so each call reflects the current
		// data.
		return list.getAdapter().getView(position, null, list);
	}

	/** The position of the row of the main screen that shows the text. */
	protected static int rowOf(Alrozo alrozo, String text) {
		// rows is called on every iteration, so the loop always sees the current count.
		for (int i = 0; i < rows(alrozo); i++)
			if (text(row(alrozo, i), R.id.text).equals(text))
				return i;
		throw new AssertionError("no row " + text);
	}

	/** Taps a row of the main screen and chooses in its tweet menu. */
	protected static void tweetMenu(Alrozo alrozo, String text, String choice) {
		row(alrozo, rowOf(alrozo, text)).findViewById(R.id.click).performClick();
		choose(alrozo, UserMenu.class, choice);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
