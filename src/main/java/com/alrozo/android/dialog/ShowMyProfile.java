/*
 * Shows a User profile: screen name, friends, followers, favourites, location and status count.
 * The User comes from saved state or the "profile" extra. It is saved back under the same key, so
 * recreation shows the same profile.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alrozo.android.data.User;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

public class ShowMyProfile extends Activity {
	
	User me;
	
    final AlrozoLogger log = AlrozoLogger.getLogger();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();

		if (savedInstanceState != null) {
			me = (User) savedInstanceState.getSerializable("profile");
		} else {
			// Requires the launching intent to carry extras; getExtras() is null otherwise.
			me = (User) extras.getSerializable("profile");
		}

		setContentView(R.layout.profile);
		TextView screenName = (TextView) findViewById(R.id.screen_name);
		TextView following = (TextView) findViewById(R.id.following);
		TextView followers = (TextView) findViewById(R.id.followers);
		TextView favorites = (TextView) findViewById(R.id.favorites);
		TextView location = (TextView) findViewById(R.id.location);
		TextView messages = (TextView) findViewById(R.id.messages);
		
		// With no profile, every field keeps the text it has in the layout.
		if (me != null) {
			screenName.setText(me.getScreenName());
			// Concatenating with "" passes a String, so setText takes the text overload for the
			// number.
			following.setText("" +me.getFriends_count());
			followers.setText(""+me.getFollowers_count());
			favorites.setText(""+me.getFavourites_count());
			location.setText(me.getLocation());
			messages.setText(""+me.getStatusesCount());
		}
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        try{
        	outState.putSerializable("profile", me);
        } catch (Exception e) {
            log.severe(e.getMessage());
        }

	}
    
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
