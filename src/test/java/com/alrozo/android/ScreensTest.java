/*
 * Covers screens outside the timeline flows. These are quitting with Back, mailing the logs from
 * the error dialog, posting from the quick EditStatus screen, and several dialogs started directly
 * with Robolectric.buildActivity and the extras they read. It also checks GetLocationName's
 * parsing of a coordinate string and AlrozoLogger's level filter. Activities built directly have
 * no caller, so they are checked through their shadow's result code and result intent.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.TextView;

import com.alrozo.android.dialog.ColorDialog;
import com.alrozo.android.dialog.DirectMessageActivity;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.logging.SendLogsActivity;
import com.alrozo.android.photo.TweetPicture;
import com.alrozo.android.twitter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Quitting, the logs, the quick status screen and the screens nothing starts. */
public class ScreensTest extends AlrozoTestCase {

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void backOnTheFriendsTimelineAsksThenQuits() {
		Alrozo alrozo = startSignedIn();
		// Back on the timeline asks "Quit Alrozo?" in a MessageActivity; its OK finishes Alrozo.
		alrozo.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		MessageActivity quit = open(alrozo, MessageActivity.class);
		assertEquals("Quit Alrozo?", text(quit.getWindow().getDecorView(), R.id.message));
		quit.findViewById(R.id.ok).performClick();
		returnTo(alrozo, quit);
		assertTrue(alrozo.isFinishing());
	}

	@Test
	public void theErrorDialogSendsTheLogsByMail() {
		Alrozo alrozo = startSignedIn();
		// Dialog id 1 is the error dialog; its positive button leads, after idling, to
		// SendLogsActivity.
		alrozo.showDialog(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		SendLogsActivity logs = open(alrozo, SendLogsActivity.class);
		logs.findViewById(R.id.ok).performClick();
		// The mail is wrapped in an ACTION_CHOOSER intent. The ACTION_SEND inside goes to one
		// fixed recipient and carries a body that names the app version.
		Intent chooser = shadowOf(logs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("alrozo-logs@alrozo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Alrozo version 50"));
	}

	@Test
	public void theQuickStatusScreenPostsThroughTheServiceAndOpensAlrozo() {
		// The stored hashtag is appended after a space to every status this screen posts.
		prefs.edit().putString("username", "alice").putString("password", "wonderland").putString("hashtag", "#quick").commit();
		ActivityController<EditStatus> controller = Robolectric.buildActivity(EditStatus.class).setup();
		EditStatus quick = controller.get();
		idle();
		TextView status = quick.findViewById(R.id.status);
		status.setText("From the quick screen");
		quick.findViewById(R.id.ok).performClick();
		waitFor("the status", () -> posted("alice", "From the quick screen #quick"));
		status.setText("Enter sends too");
		// Pressing Enter in the status field sends as well, without the OK button.
		status.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor("the second status", () -> posted("alice", "Enter sends too #quick"));
		quick.findViewById(R.id.alrozo).performClick();
		assertEquals(Alrozo.class.getName(), shadowOf(quick).getNextStartedActivity().getComponent().getClassName());
		assertTrue(quick.isFinishing());
		// The lifecycle is run to destroy after the screen has finished, so its teardown runs in
		// the test.
		controller.pause().stop().destroy();
	}

	@Test
	public void directMessageActivityReturnsTheMessage() {
		// The title extra is a prefix that the user name completes: "DM to " plus "bob" gives "DM
		// to bob".
		DirectMessageActivity dm = Robolectric.buildActivity(DirectMessageActivity.class,
				new Intent().putExtra("user", "bob").putExtra("title", "DM to ")).setup().get();
		assertEquals("DM to bob", dm.getTitle().toString());
		((TextView) dm.findViewById(R.id.dialog_text)).setText("see you");
		dm.findViewById(R.id.dialog_submit).performClick();
		// Submitting sets result code 13 and returns the user and the typed text as extras.
		assertEquals(13, shadowOf(dm).getResultCode());
		assertEquals("bob", shadowOf(dm).getResultIntent().getStringExtra("user"));
		assertEquals("see you", shadowOf(dm).getResultIntent().getStringExtra("edit_text"));
	}

	@Test
	public void colorDialogReturnsOkAndOffersHelp() {
		ColorDialog dialog = Robolectric.buildActivity(ColorDialog.class,
				new Intent().putExtra("messagetext", "Colours")).setup().get();
		assertEquals("Colours", text(dialog.getWindow().getDecorView(), R.id.message));
		dialog.findViewById(R.id.help).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(dialog).getNextStartedActivity().getAction());
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(13, shadowOf(dialog).getResultCode());
	}

	@Test
	public void tweetPicturePicksFromTheCameraFolderThenAsksForTheComment() throws Exception {
		// Two JPEGs are put in the camera folder so that the gallery holds more than one picture
		// to choose from.
		for (String name : new String[] { "alrozo-test.jpg", "alrozo-test-2.jpg" }) {
			File picture = new File("/sdcard/dcim/Camera/" + name);
			picture.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		ActivityController<TweetPicture> screen = Robolectric.buildActivity(TweetPicture.class).setup();
		TweetPicture chooser = screen.get();
		Gallery gallery = chooser.findViewById(R.id.gallery);
		assertTrue(gallery.getAdapter().getCount() > 1);
		// Clicks position 1; the expected file is the second entry that listFiles reports for that
		// folder.
		gallery.performItemClick(null, 1, 1);
		String chosen = new File("/sdcard/dcim/Camera/").listFiles()[1].getAbsolutePath();
		com.alrozo.android.photo.PictureCommentDialog comment = open(chooser, com.alrozo.android.photo.PictureCommentDialog.class);
		// the screen turns while the comment is asked
		chooser = screen.recreate().get();
		((TextView) comment.findViewById(R.id.picture_title)).setText("Camera");
		comment.findViewById(R.id.ok).performClick();
		// The result reaches the recreated chooser with code 13, the typed title and the chosen
		// file's path.
		returnTo(chooser, comment);
		assertEquals(13, shadowOf(chooser).getResultCode());
		assertEquals("Camera", shadowOf(chooser).getResultIntent().getStringExtra("picturetitle"));
		assertEquals(chosen, shadowOf(chooser).getResultIntent().getStringExtra("picturefilename"));
	}

	@Test
	public void theOtherPictureCommentDialogReturnsTitleAndDescription() {
		// The PictureCommentDialog in this package is prefilled from picturetitle_text, and it
		// returns mediatitle and mediadescription rather than the photo dialog's keys.
		PictureCommentDialog dialog = Robolectric.buildActivity(PictureCommentDialog.class,
				new Intent().putExtra("picturetitle_text", "Old title")).setup().get();
		assertEquals("Old title", text(dialog.getWindow().getDecorView(), R.id.picture_title));
		((TextView) dialog.findViewById(R.id.picture_comment)).setText("A description");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(13, shadowOf(dialog).getResultCode());
		assertEquals("Old title", shadowOf(dialog).getResultIntent().getStringExtra("mediatitle"));
		assertEquals("A description", shadowOf(dialog).getResultIntent().getStringExtra("mediadescription"));
	}

	@Test
	public void getLocationNameNamesAPlace() {
		Geocoder geocoder = new Geocoder(app);
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "Broad Street");
		address.setLocality("Oxford");
		address.setCountryName("United Kingdom");
		// The shadow answers this one address to every reverse lookup. "51.75,-1.25" yields the
		// address line, ", ", the locality, a space and the country. "north,west" yields an empty
		// string, and a lone number yields null.
		shadowOf(geocoder).setFromLocation(List.of(address));
		GetLocationName names = new GetLocationName();
		assertEquals("Broad Street, Oxford United Kingdom", names.getLocationName(geocoder, "51.75,-1.25"));
		assertEquals("", names.getLocationName(geocoder, "north,west"));
		assertNull(names.getLocationName(geocoder, "51.75"));
	}

	@Test
	public void theLoggerWritesWhatIsAtOrAboveItsLevel() {
		// The first line is hidden at the default level and the second at OFF; at FINE both fine
		// and info are written under the "Alrozo" tag, in order.
		AlrozoLogger log = AlrozoLogger.getLogger();
		log.fine("hidden at errors");
		log.setLevel(Level.OFF);
		log.info("hidden at none");
		log.setLevel(Level.FINE);
		log.fine("shown at debug");
		log.info("shown too");
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Alrozo");
		assertEquals(2, items.size());
		assertEquals("shown at debug", items.get(0).msg);
		assertFalse(items.stream().anyMatch(item -> item.msg.startsWith("hidden")));
	}
}
