/*
 * Signs in by filling the login fields and clicking submit, then returns to the main activity. It
 * prints rows only once at least one has loaded, because rows(alrozo) is re-read on every pass.
 * NATIVE graphics mode makes drawing the decor view produce real pixels, which are then written
 * out as a PNG.
 */
package com.alrozo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.alrozo.android.dialog.LoginActivity;
import com.alrozo.android.twitter.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches Alrozo under Robolectric against the stand-ins, logs in as
 * the seeded account alice, prints what the main screen shows and writes a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAlrozo extends AlrozoTestCase {

	@Test
	public void start() throws Exception {
		Alrozo alrozo = startAlrozo();
		LoginActivity login = open(alrozo, LoginActivity.class);
		((EditText) login.findViewById(R.id.login_user_name)).setText("alice");
		((EditText) login.findViewById(R.id.login_password)).setText("wonderland");
		login.findViewById(R.id.login_submit).performClick();
		returnTo(alrozo, login);
		waitFor("the friends timeline", () -> rows(alrozo) > 0);

		System.out.println("== " + alrozo.getTitle());
		for (int i = 0; i < rows(alrozo); i++) {
			View row = row(alrozo, i);
			System.out.println(text(row, R.id.user) + ": " + text(row, R.id.text) + "  (" + text(row, R.id.date) + ")");
		}
		View window = alrozo.getWindow().getDecorView();
		// The bitmap is sized from the decor view, so the picture covers the whole window. A view
		// that has not been laid out has zero width or height, and createBitmap throws on that.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/alrozo-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture of the window: " + file);
	}
}
