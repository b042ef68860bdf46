/*
 * A startup screen that starts AlrozoService shortly after launch and closes itself after a delay
 * read from preferences. When a stored username matches a user row and "splash1" is set, it shows
 * that user's profile counts; otherwise it shows generic text. A stored delay above the resource
 * default drops by one on each launch, so the delay decays toward the default.
 */
package com.alrozo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.alrozo.android.data.User;
import com.alrozo.android.db.UserDbAdapter;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;
import com.alrozo.android.twitter.AlrozoService;

public class Splash extends Activity {

	private final AlrozoLogger log = AlrozoLogger.getLogger();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
    	SharedPreferences settings = getSharedPreferences("AlrozoPreferences",0); 
		// Example: with a resource default of 2000 and a stored 2003, this launch waits 2003 ms
		// and stores 2002. With nothing stored, the default is used and nothing is written.
		int splash_time = settings.getInt("splash_time",getResources().getInteger(R.integer.initial_splash_time));
		if (splash_time > getResources().getInteger(R.integer.initial_splash_time)) {
			SharedPreferences.Editor editor = getSharedPreferences("AlrozoPreferences",0).edit();
			editor.putInt("splash_time", splash_time - 1);
			editor.commit();
		}
	
		Handler splashHandler = new Handler();		
		// Both tasks run on the main thread through this Handler: the service starts after 100 ms,
		// and the screen closes after splash_time ms.
		splashHandler.postDelayed(mStartServiceTask, 100);
		splashHandler.postDelayed(mStopTask, splash_time );

    	String username = getSharedPreferences("AlrozoPreferences",0).getString("username",null);
    	User user = null;
    	if (username!=null) {
        	// The database is opened only for this lookup and closed right away. If fetchUser
        	// finds no user, the generic layout below is shown.
        	UserDbAdapter uDb = new UserDbAdapter(this);
        	uDb.openForRead();
        	user = uDb.fetchUser(username);
        	uDb.close();
    		
    	}
    	String splash1 = getSharedPreferences("AlrozoPreferences",0).getString("splash1",null);
		if (splash1 != null && user != null) {
			setContentView(R.layout.splash_profile);
			
			TextView versiontext = (TextView) findViewById(R.id.versiontext);
			versiontext.setText(this.getResources().getString(R.string.versiontext) + " " + this.getResources().getString(R.string.alrozo_version));

			TextView text = (TextView) findViewById(R.id.friends_count);
			// Concatenating with "" makes the count a String. TextView.setText(int) would treat a
			// bare int as a resource id.
			text.setText(""+user.getFriends_count());
			text = (TextView) findViewById(R.id.favorites_count);
			text.setText(""+user.getFavourites_count());
			text = (TextView) findViewById(R.id.followers_count);
			text.setText(""+user.getFollowers_count());
			text = (TextView) findViewById(R.id.messages);
			text.setText(""+user.getStatusesCount());
			
			text = (TextView) findViewById(R.id.user_name);
			text.setText(""+user.getName());
			
			text = (TextView) findViewById(R.id.location);
			text.setText(""+user.getLocation());
		}
		else {
		// Create a layout


		setContentView(R.layout.splash);
			TextView versiontext = (TextView) findViewById(R.id.versiontext);
			versiontext.setText(this.getResources().getString(R.string.versiontext) + " " + this.getResources().getString(R.string.alrozo_version));
			TextView text = (TextView) findViewById(R.id.text1);
			text.setText(this.getResources().getString(R.string.splash1));
			text = (TextView) findViewById(R.id.text2);
			text.setText(this.getResources().getString(R.string.splash2));
		}
		
		
		
		// This works only because the progress feature was requested before setContentView.
		setProgressBarIndeterminateVisibility(true);
		
		
	}

	/**
	 * Field initializers run before onCreate, so both Runnables already exist when they are posted
	 * there.
	 */
	private final Runnable mStopTask = new Runnable() {
		public void run() {
			setProgressBarIndeterminateVisibility(false);
			// Closing the screen does not stop the service, because it was started with
			// startService and not bound.
			finish();
		}
	};
	
	private final Runnable mStartServiceTask = new Runnable() {
		public void run() {
			log.fine( "2563 Starting twitliservice ....");
			Intent intent = new Intent(getBaseContext(), AlrozoService.class);
			startService(intent);
		}
	};
	
}
