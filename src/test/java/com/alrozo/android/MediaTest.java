/*
 * Exercises posting a picture end to end: getting it from the camera app, the built-in camera
 * screen or the gallery, titling it in PictureCommentDialog, then uploading it to the Moby, Picasa
 * or Flickr stubs. Preferences written before startSignedIn choose the photo host and can preset
 * its credentials or tokens. Gallery stands in for the media provider, so the picture URI the
 * gallery hands back always resolves to the small JPEG that writePicture leaves under
 * target/gallery. After an upload, waitForPosted ties the two sides together: the host stub must
 * hold the photo, and the app's post-media table must record the same URL. Other tests cover
 * captchas, wrong passwords, Flickr reauthorization, Back on the dialogs and a host that can't be
 * reached.
 */
package com.alrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alrozo.android.Static.Static;
import com.alrozo.android.data.MediaInfo;
import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.dialog.CaptchaDialog;
import com.alrozo.android.dialog.ListMenu;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.dialog.PicasaCredentialsActivity;
import com.alrozo.android.photo.PictureCommentDialog;
import com.alrozo.android.photo.PostToFlickrActivity;
import com.alrozo.android.photo.PostToMobyActivity;
import com.alrozo.android.photo.PostToPicasaActivity;
import com.alrozo.android.photo.SettingsPhotoActivity;
import com.alrozo.android.photo.TakePictureActivity;
import com.alrozo.android.twitter.R;
import com.alrozo.stubs.PhotoHosts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Taking or picking a picture, commenting it and posting it to a photo host. */
public class MediaTest extends AlrozoTestCase {

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/** The host's media provider: every picture is the one file the test writes. */
	public static class Gallery extends ContentProvider {
		/**
		 * Returning true marks the provider as successfully created, so queries reach it.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query, whatever its URI, projection or selection, answers one row with a single
		 * DATA column holding the absolute path of the test picture.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { new File("target/gallery/tulips.jpg").getAbsolutePath() });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * The write operations change nothing: insert yields no URI, and delete and update report
		 * zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Parent folders are made first so the stream can be opened in a fresh target folder; an 8x8
	 * blank bitmap is written as a JPEG at quality 80, and try-with-resources closes the file
	 * before the app reads it.
	 */
	private static void writePicture(String fileName) throws IOException {
		new File(fileName).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}

	/** Media > Tweet picture: the host's gallery answers with a picture, which gets its comment. */
	private Alrozo pictureFromTheGallery() throws IOException {
		Alrozo alrozo = startSignedIn();
		galleryPicture(alrozo);
		comment(alrozo, "Tulips", "in bloom");
		return alrozo;
	}

	/** Media > Tweet picture: the host's gallery answers with a picture; the comment dialog opens. */
	private static void galleryPicture(Alrozo alrozo) throws IOException {
		menu(alrozo, "Media");
		choose(alrozo, ListMenu.class, "Tweet picture");
		// The chooser intent is recorded by the shadow rather than launched, so the test answers
		// it itself below.
		Intent gallery = shadowOf(alrozo).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		String fileName = new File("target/gallery/tulips.jpg").getAbsolutePath();
		// The file and the provider have to exist before the result is delivered, because that
		// result is what hands the picture's URI to the app.
		writePicture(fileName);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		Robolectric.setupContentProvider(Gallery.class, "media");
		// Answers the gallery intent with RESULT_OK and the picture URI as data, as a gallery app
		// would; the comment dialog opens next.
		shadowOf(alrozo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/**
	 * Opens the comment dialog the caller started, fills in both fields and presses OK; an empty
	 * comment is accepted, as the camera test shows.
	 */
	private static void comment(Activity caller, String title, String comment) {
		PictureCommentDialog dialog = open(caller, PictureCommentDialog.class);
		((TextView) dialog.findViewById(R.id.picture_title)).setText(title);
		((TextView) dialog.findViewById(R.id.picture_comment)).setText(comment);
		dialog.findViewById(R.id.ok).performClick();
		returnTo(caller, dialog);
	}

	/**
	 * Opens and closes the database on each call because waitFor polls this repeatedly; it returns
	 * null until the app has stored a row for that service with the POSTED status.
	 */
	private MediaInfo posted(String service) {
		PostMediaDbAdapter db = new PostMediaDbAdapter(app);
		db.open();
		MediaInfo info = db.fetchOne(service, Static.POSTED);
		db.close();
		return info;
	}

	private static PhotoHosts.Photo received(String host) {
		// Locked on photoHosts because the stub records uploads from its own threads; it returns
		// the first photo for that host, or null if none has arrived.
		synchronized (stubs.photoHosts) {
			return stubs.photoHosts.photos.stream().filter(p -> p.host.equals(host)).findFirst().orElse(null);
		}
	}

	private static int captchasAsked() {
		synchronized (stubs.photoHosts) {
			// Counts the captchas the stub has issued so far, read under the same lock.
			return stubs.photoHosts.captchas.size();
		}
	}

	private void waitForPosted(String service) {
		// Both the upload and the database row must exist before the URLs are compared, so the
		// stored URL must be exactly the one the host returned.
		waitFor("the picture at " + service, () -> received(service) != null && posted(service) != null);
		assertEquals(received(service).url, posted(service).getMediaUrl());
	}

	@Test
	public void aPictureFromTheCameraAppGoesToMoby() throws IOException {
		// With Moby on and smallpics left at its default, Take picture hands off to the camera app
		// with ACTION_IMAGE_CAPTURE. The next test turns smallpics off and gets
		// TakePictureActivity instead.
		prefs.edit().putBoolean("posttomoby", true).commit();
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Media");
		choose(alrozo, ListMenu.class, "Take picture");
		Intent camera = shadowOf(alrozo).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Plays the camera app by writing the picture where EXTRA_OUTPUT points and then answering
		// RESULT_OK with no data intent.
		writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(alrozo).receiveResult(camera, Activity.RESULT_OK, null);
		comment(alrozo, "Roof", "all done");
		PostToMobyActivity moby = open(alrozo, PostToMobyActivity.class);
		// PostToMobyActivity finishes itself once Moby has answered, so the upload is complete
		// before the result goes back.
		waitFor("Moby's answer", moby::isFinishing);
		returnTo(alrozo, moby);
		waitForPosted("moby");
		assertEquals("Roof", received("moby").title);
		// The description is compared trimmed, so padding added around it on the way doesn't
		// count.
		assertEquals("all done", received("moby").description.trim());
	}

	@Test
	public void takePictureActivityShootsWithTheCamera() {
		prefs.edit().putBoolean("posttomoby", true).putBoolean("smallpics", false).commit();
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Media");
		choose(alrozo, ListMenu.class, "Take picture");
		TakePictureActivity shoot = open(alrozo, TakePictureActivity.class);
		SurfaceView surface = shoot.findViewById(R.id.surface);
		// Robolectric creates no real surface, so surfaceCreated is called by hand with the
		// shadow's fake holder before the camera key is pressed.
		shoot.surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
		shoot.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// The camera key starts autofocus. Reading the private mCamera field and firing its
		// callback with success lets the activity shoot and write the file named in its
		// picturefilename extra.
		Camera camera = ReflectionHelpers.getField(shoot, "mCamera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue(new File(shoot.getIntent().getStringExtra("picturefilename")).exists());
		returnTo(alrozo, shoot);
		comment(alrozo, "Shot", "");
		// Once the picture is titled, the caller goes on to the Moby upload screen.
		assertEquals(PostToMobyActivity.class.getName(), shadowOf(alrozo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAPhotoHostTakingAPictureSaysWhereToChooseOne() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Media");
		choose(alrozo, ListMenu.class, "Take picture");
		// With no photo host chosen, Take picture only shows a message that points to the photo
		// settings.
		assertTrue(open(alrozo, MessageActivity.class).getIntent().getStringExtra("messagetext").contains("photo settings"));
	}

	@Test
	public void photoOptionsThenGoogleCredentials() {
		Alrozo alrozo = startSignedIn();
		menu(alrozo, "Media");
		choose(alrozo, ListMenu.class, "Photo options");
		SettingsPhotoActivity options = open(alrozo, SettingsPhotoActivity.class);
		((CheckBox) options.findViewById(R.id.moby_on)).performClick();
		((CheckBox) options.findViewById(R.id.picasa_on)).performClick();
		// Picasa without a Google account: Back asks for it first
		back(options);
		// Back didn't close the options; the Google account is asked for first.
		assertTrue(!options.isFinishing());
		// Only a user name is typed. After it, Picasa is on and Moby is off, although both boxes
		// were clicked.
		type(options, PicasaCredentialsActivity.class, R.id.login_user_name, "alice@gmail.example", R.id.login_submit);
		assertTrue(prefs.getBoolean("posttopicasa", false));
		assertTrue(!prefs.getBoolean("posttomoby", true));
		returnTo(alrozo, options);

		menu(alrozo, "Media");
		choose(alrozo, ListMenu.class, "Google credentials");
		type(alrozo, PicasaCredentialsActivity.class, R.id.login_user_name, "bob@gmail.example", R.id.login_submit);
		// The Google credentials menu replaces the stored picasauserid with the new name.
		assertEquals("bob@gmail.example", prefs.getString("picasauserid", null));
	}

	@Test
	public void picasaAsksForTheGoogleAccountThenTakesThePicture() throws IOException {
		prefs.edit().putBoolean("posttopicasa", true).commit();
		Alrozo alrozo = pictureFromTheGallery();
		PostToPicasaActivity picasa = open(alrozo, PostToPicasaActivity.class);
		// With no stored Google account, the Picasa screen asks for one before uploading.
		PicasaCredentialsActivity account = open(picasa, PicasaCredentialsActivity.class);
		((TextView) account.findViewById(R.id.login_user_name)).setText("alice@gmail.example");
		((TextView) account.findViewById(R.id.login_password)).setText("wonderland");
		account.findViewById(R.id.login_submit).performClick();
		returnTo(picasa, account);
		returnTo(alrozo, picasa);
		waitForPosted("picasa");
		assertEquals("Tulips", received("picasa").title);
		// After the upload the stub holds exactly one album.
		assertEquals(1, stubs.photoHosts.albums.size());
	}

	@Test
	public void aWrongGooglePasswordEndsInInvalidCredentials() throws IOException {
		prefs.edit().putBoolean("posttopicasa", true).putString("picasauserid", "alice@gmail.example")
				.putString("picasapassword", "looking-glass").commit();
		Alrozo alrozo = pictureFromTheGallery();
		// Built by hand from the recorded intent rather than through open(), so the test keeps the
		// controller and can drive the rest of the lifecycle below.
		ActivityController<PostToPicasaActivity> picasa = Robolectric.buildActivity(PostToPicasaActivity.class,
				shadowOf(alrozo).getNextStartedActivity()).setup();
		returnTo(alrozo, picasa.get());
		assertEquals("Invalid Picasa credentials", open(alrozo, MessageActivity.class).getIntent().getStringExtra("messagetext"));
		// it never bound the upload service; unbinding it would throw, as on a device
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		// The activity is run through pause, stop and destroy while unbinding throws, so teardown
		// must not unbind. The flag is cleared straight after.
		picasa.pause().stop().destroy();
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
	}

	@Test
	public void ampersandsInTheGooglePasswordAndThePictureTitleGoThrough() throws IOException {
		// The upload only arrives if the password with its ampersand reaches the stub intact, and
		// the title with its ampersand is compared verbatim below.
		prefs.edit().putBoolean("posttopicasa", true).putString("picasauserid", "carol@gmail.example")
				.putString("picasapassword", "cups&saucers").commit();
		Alrozo alrozo = startSignedIn();
		galleryPicture(alrozo);
		comment(alrozo, "Tulips & roses", "in bloom");
		returnTo(alrozo, open(alrozo, PostToPicasaActivity.class));
		waitForPosted("picasa");
		assertEquals("Tulips & roses", received("picasa").title);
	}

	@Test
	public void aPictureForAnAlbumPicasaDoesntHaveGoesToANewAlbum() throws IOException {
		prefs.edit().putBoolean("posttopicasa", true).putString("picasauserid", "alice@gmail.example")
				.putString("picasapassword", "wonderland").putString("albumid", "999").commit();
		Alrozo alrozo = pictureFromTheGallery();
		returnTo(alrozo, open(alrozo, PostToPicasaActivity.class));
		waitForPosted("picasa");
		assertEquals(1, stubs.photoHosts.albums.size());
	}

	@Test
	public void backOnTheCommentAndTheCaptchaDialogsPostsNothing() throws IOException {
		prefs.edit().putBoolean("posttopicasa", true).putString("picasauserid", "bob@gmail.example")
				.putString("picasapassword", "builder").commit();
		Alrozo alrozo = startSignedIn();
		galleryPicture(alrozo);
		PictureCommentDialog dialog = open(alrozo, PictureCommentDialog.class);
		// Back on the comment dialog starts nothing: the next recorded start is still the Splash
		// from startSignedIn.
		dialog.onBackPressed();
		returnTo(alrozo, dialog);
		// nothing opened since the first start's splash screen
		assertEquals(Splash.class.getName(), shadowOf(alrozo).getNextStartedActivity().getComponent().getClassName());

		// The second try gets past the comment, and with these credentials the Picasa stub asks
		// for a captcha.
		galleryPicture(alrozo);
		comment(alrozo, "Tulips", "in bloom");
		PostToPicasaActivity picasa = open(alrozo, PostToPicasaActivity.class);
		CaptchaDialog captcha = open(picasa, CaptchaDialog.class);
		captcha.onBackPressed();
		returnTo(picasa, captcha);
		// Back on the captcha starts nothing further, and no photo reaches the host.
		assertNull(shadowOf(picasa).getNextStartedActivity());
		assertNull(received("picasa"));
	}

	@Test
	public void aWrongCaptchaAnswerAsksOnceMoreThenTheRightOneSignsInAndThePicturePosts() throws IOException {
		prefs.edit().putBoolean("posttopicasa", true).putString("picasauserid", "bob@gmail.example")
				.putString("picasapassword", "builder").commit();
		Alrozo alrozo = pictureFromTheGallery();
		PostToPicasaActivity picasa = open(alrozo, PostToPicasaActivity.class);
		CaptchaDialog captcha = open(picasa, CaptchaDialog.class);
		((TextView) captcha.findViewById(R.id.captcha_string)).setText("wrong");
		captcha.findViewById(R.id.ok).performClick();
		returnTo(picasa, captcha);
		// one new captcha, not a second sign-in without one
		waitFor("the second captcha", () -> captchasAsked() == 2);
		captcha = open(picasa, CaptchaDialog.class);
		String token = captcha.getIntent().getStringExtra("captchatoken");
		((TextView) captcha.findViewById(R.id.captcha_string)).setText(stubs.photoHosts.captchas.get(token));
		captcha.findViewById(R.id.ok).performClick();
		returnTo(picasa, captcha);
		returnTo(alrozo, picasa);
		waitForPosted("picasa");
	}

	@Test
	public void flickrAuthorizesInTheBrowserThenTakesThePicture() throws IOException {
		prefs.edit().putBoolean("posttoflickr", true).commit();
		Alrozo alrozo = pictureFromTheGallery();
		PostToFlickrActivity flickr = open(alrozo, PostToFlickrActivity.class);
		authorizeFlickr(flickr);
		returnTo(alrozo, flickr);
		waitForPosted("flickr");
		assertEquals("Tulips", received("flickr").title);
	}

	/** Asked to authorize, the user opens Flickr's page in the browser, comes back and says done. */
	private void authorizeFlickr(PostToFlickrActivity flickr) {
		// The first message asks the user to authorize; its OK leads to the browser being started.
		MessageActivity please = open(flickr, MessageActivity.class);
		please.findViewById(R.id.ok).performClick();
		returnTo(flickr, please);
		// started from a thread: recorded for its result last
		waitFor("the browser", () -> shadowOf(flickr).peekNextStartedActivityForResult() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(flickr).peekNextStartedActivityForResult().intent.getAction()));
		// The browser intent must point at the Flickr auth page with an api_key parameter.
		Intent browser = shadowOf(flickr).getNextStartedActivity();
		assertTrue(browser.getDataString().startsWith("http://flickr.com/services/auth/?api_key="));
		// Exactly one notification is showing while the user is away in the browser.
		assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());
		// Coming back from the browser raises a second message, whose OK tells the activity that
		// authorizing is done.
		shadowOf(flickr).receiveResult(browser, Activity.RESULT_OK, null);
		idle();
		MessageActivity done = open(flickr, MessageActivity.class);
		done.findViewById(R.id.ok).performClick();
		returnTo(flickr, done);
	}

	@Test
	public void aRejectedFlickrTokenIsAuthorizedAgainBeforeThePicturePosts() throws IOException {
		// A stored token that the stub rejects makes the activity ask for authorization instead of
		// uploading.
		prefs.edit().putBoolean("posttoflickr", true).putString("flickrauthtoken", "72157stale").commit();
		Alrozo alrozo = pictureFromTheGallery();
		PostToFlickrActivity flickr = open(alrozo, PostToFlickrActivity.class);
		waitFor("the request to authorize", () -> shadowOf(flickr).peekNextStartedActivity().getComponent()
				.getClassName().equals(MessageActivity.class.getName()));
		// it doesn't go on to post with the rejected token and finish
		for (long until = System.currentTimeMillis() + 500; System.currentTimeMillis() < until; idle())
			assertTrue(!flickr.isFinishing());
		authorizeFlickr(flickr);
		returnTo(alrozo, flickr);
		waitForPosted("flickr");
	}

	@Test
	public void flickrOutOfReachDoesntEndThePosting() throws IOException {
		prefs.edit().putBoolean("posttoflickr", true).putString("flickrauthtoken", "72157stale").commit();
		Alrozo alrozo = pictureFromTheGallery();
		// The stubs are stopped before the Flickr screen opens. The test passes as long as opening
		// it and returning from it raise nothing.
		stubs.stop();
		returnTo(alrozo, open(alrozo, PostToFlickrActivity.class));
	}
}
