/*
 * Displays a stored user's profile and hands the chosen follow-up action back to Alrozo. onCreate
 * finds the views and wires the two buttons. It then fills the fields from the saved instance
 * state after a recreation, or on first start from the UserDbAdapter record looked up by the
 * "userscreenname" intent extra. onSaveInstanceState writes the shown texts under the same keys
 * onCreate reads back, so a rotation needs no database access. Either button calls returnResult,
 * which sets a result code and finishes with the screen name in the result intent.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.data.User;
import com.alrozo.android.db.UserDbAdapter;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

/** 
 * This class shows user data.
 */
public class ShowUserActivity extends Activity {

    /**
     * Views found in onCreate; their current texts are the only state this activity keeps, and
     * onSaveInstanceState reads them back from here.
     */
    private TextView mUserScreenName;
    private TextView mUserName;
    private TextView mLocation;
    private TextView mDescription;
    private TextView mProtected;
    private TextView mNrOfFollowersView;
    private TextView mNrOfFriendsView;
	private TextView mNrOfFavoritesView;
	final AlrozoLogger log = AlrozoLogger.getLogger();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.show_user_activity);
        
        mUserScreenName =(TextView)findViewById(R.id.user_screen_name);
    	mUserName =(TextView)findViewById(R.id.user_name);
    	mLocation =(TextView)findViewById(R.id.location);
    	mDescription =(TextView)findViewById(R.id.description);
    	mProtected =(TextView)findViewById(R.id.is_protected);
        mNrOfFollowersView =(TextView)findViewById(R.id.followers_count);
        mNrOfFriendsView =(TextView)findViewById(R.id.friends_count);
        mNrOfFavoritesView =(TextView)findViewById(R.id.favorites_count);
        Button dMText = (Button)findViewById(R.id.dm);
        Button replyText = (Button)findViewById(R.id.reply);
        // The DM button returns result code 14 and the reply button 4; both result intents carry
        // only the screen name, so Alrozo tells the two actions apart by that code alone.
        dMText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { returnResult(14); }
        });
        replyText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { returnResult(4); }
        });
        
        Bundle user = getIntent().getExtras();
        // Saved state is checked before the intent extras, so after a rotation the texts shown
        // before come back without reopening the database.
        if (savedInstanceState != null) {
        	// restore values during rotation
        	mUserScreenName.setText(savedInstanceState.getString("userscreenname"));
        	mUserName.setText(savedInstanceState.getString("username"));
        	mLocation.setText(savedInstanceState.getString("location"));
        	mDescription.setText(savedInstanceState.getString("description"));
        	mProtected.setText(savedInstanceState.getString("protected"));
        	mNrOfFollowersView.setText(savedInstanceState.getString("nroffollowers"));
        	mNrOfFriendsView.setText(savedInstanceState.getString("nroffriends"));
        	mNrOfFavoritesView.setText(savedInstanceState.getString("nroffavorites"));
        }
        else 
        if (user != null) {
        	// The adapter is opened for reading just for this one lookup and closed before the
        	// views are filled, since the fetched User object already holds the values.
        	UserDbAdapter uDb = new UserDbAdapter(this);
        	uDb.openForRead();
        	// try to fetch user from db
        	User storedUser = uDb.fetchUser(user.getString("userscreenname"));
        	uDb.close();
        	// set fields from db
        	mUserScreenName.setText(user.getString("userscreenname"));
        	mUserName.setText(storedUser.getName());
        	mLocation.setText(storedUser.getLocation());
        	mDescription.setText(storedUser.getDescription());
        	// The flag is shown as text, and that text is what onSaveInstanceState stores and a
        	// recreation shows again.
        	if (storedUser.isProtected()) {
        		mProtected.setText("Protected");
        	}
        	else {
        		mProtected.setText("Not protected");
        	}
        	// Concatenating with "" turns the count into a String; passing the int straight to
        	// setText would make TextView treat it as a string resource id.
        	mNrOfFollowersView.setText(""+storedUser.getFollowers_count());
        	mNrOfFriendsView.setText(""+storedUser.getFriends_count());
        	mNrOfFavoritesView.setText(""+storedUser.getFavourites_count());
        	
        }
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If any read throws, the exception message is logged and the keys after that point are
        // not written, so those fields come back empty after recreation.
        try {
	        outState.putString("userscreenname", mUserScreenName.getText().toString());
	        outState.putString("username", mUserName.getText().toString());
	        outState.putString("location", mLocation.getText().toString());
	        outState.putString("description", mDescription.getText().toString());
	        outState.putString("protected", mProtected.getText().toString());
	        outState.putString("nroffollowers", mNrOfFollowersView.getText().toString());
	        outState.putString("nroffriends", mNrOfFriendsView.getText().toString());
	        outState.putString("nroffavorites", mNrOfFavoritesView.getText().toString());
        }
        catch(Exception e) {
        	log.severe(e.getMessage());
        }
    }

	/**
	 * User has selected either send reply or direct message. 
	 * Post the result to Alrozo
	 * @param action - the selected menu item as an int
	 */
	private void returnResult(int action) {
    	// The result intent carries only the "user" extra; setResult hands it with the action code
    	// to the activity that started this one for a result, and finish returns control there.
    	Intent intent = new Intent(this, Alrozo.class);
    	intent.putExtra("user", mUserScreenName.getText().toString());
    	
    	// return result based on selected action and return to the Alrozo processing loop
    	setResult(action, intent);
    	finish();
    }    
}
