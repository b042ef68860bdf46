/*
 * Lets the user choose one photo service (Flickr, Moby or Picasa) and a small-pictures flag.
 * onCreate attaches click listeners that keep the three service boxes exclusive. It then fills all
 * four boxes from the saved instance state or, on a fresh start, from the shared preferences.
 * Pressing back runs returnResult. If Picasa is ticked and no Picasa user name is stored, it
 * starts the credentials screen with request 21, and onActivityResult stores what comes back.
 * Either way, saveSettingsAndFinish writes all four flags and finishes with result 13.
 */
package com.alrozo.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alrozo.android.Alrozo;
import com.alrozo.android.dialog.PicasaCredentialsActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

/**
 * Photo upload settings screen: one of Flickr, Moby or Picasa, plus a small-pictures flag, all
 * stored in "AlrozoPreferences".
 */
public class SettingsPhotoActivity extends Activity {

	private CheckBox mFlickrCheckBox;
	private CheckBox mMobyCheckBox;
	/**
	 * These values are loaded in onCreate only to seed the boxes; saving reads the boxes, not
	 * these fields.
	 */
	private boolean mPostToFlickr;
	private boolean mPostToMoby;
	private boolean mPostToPicasa;
	private CheckBox mPicasaCheckBox;
    private CheckBox mSmallPicsCheckBox;
    private boolean mSmallPics;
	final AlrozoLogger log = AlrozoLogger.getLogger();

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.settings_photo);
    	
    	mFlickrCheckBox = (CheckBox) findViewById(R.id.flickr_on);
    	mPicasaCheckBox=(CheckBox)findViewById(R.id.picasa_on);
    	mMobyCheckBox = (CheckBox) findViewById(R.id.moby_on);
    	mSmallPicsCheckBox = (CheckBox) findViewById(R.id.small_pics_box);

    	mFlickrCheckBox.setOnClickListener(
    		new View.OnClickListener() {

    			
				@Override
				public void onClick(View v) {
					// Ticking one service unticks the other two. Unticking leaves all three clear,
					// so posting to no service is a possible choice.
					if (mFlickrCheckBox.isChecked()){
						mMobyCheckBox.setChecked(false);
						mPicasaCheckBox.setChecked(false);
					}
					
				}
    		}
    	);
    	TextView mobySettingsText = (TextView) findViewById(R.id.moby_settings_text);
    	
    	SharedPreferences shPref = getSharedPreferences("AlrozoPreferences",MODE_PRIVATE);
    	// With the uselaconica preference on, the Moby box is hidden, a text is shown in its
    	// place, and the box gets no listener. The Flickr and Picasa listeners still untick it.
    	boolean usingLaconica=shPref.getBoolean("uselaconica", false);
    	
    	if (usingLaconica){
    		mMobyCheckBox.setVisibility(View.INVISIBLE);
    		mobySettingsText.setVisibility(View.VISIBLE);
    	} else {
    		mMobyCheckBox.setVisibility(View.VISIBLE);
    		mobySettingsText.setVisibility(View.INVISIBLE);
        	mMobyCheckBox.setOnClickListener(
        			new View.OnClickListener() {
        				public void onClick(View v) {
        					if (mMobyCheckBox.isChecked()){
        						mFlickrCheckBox.setChecked(false);
        						mPicasaCheckBox.setChecked(false);
        					}
        				}
        			}
        	);
    	}
    	
    	mPicasaCheckBox.setOnClickListener(
    			new View.OnClickListener(){
    				public void onClick(View v){
    					if (mPicasaCheckBox.isChecked()){
    						mFlickrCheckBox.setChecked(false);
    						mMobyCheckBox.setChecked(false);
    					}
    				}
    			}
    			
    	);
    	 

    	// Saved instance state takes priority over preferences, so choices that were changed but
    	// not yet saved survive a recreation such as a rotation.
    	if (savedInstanceState != null){

    		
    		mPostToFlickr=savedInstanceState.getBoolean("posttoflickr");
    		mPostToMoby=savedInstanceState.getBoolean("posttomoby");
    		mPostToPicasa=savedInstanceState.getBoolean("posttopicasa");
    		mSmallPics=savedInstanceState.getBoolean("smallpics");

    		
    	} else {
    		
    		SharedPreferences sharePref = getSharedPreferences("AlrozoPreferences",MODE_PRIVATE);
    		mPostToFlickr = sharePref.getBoolean("posttoflickr", false);
    		mPostToMoby = sharePref.getBoolean("posttomoby", false);
    		mPostToPicasa = sharePref.getBoolean("posttopicasa", false);
    		mSmallPics= sharePref.getBoolean("smallpics", false);
    	}
    		
    		// The Moby box is set even when hidden, so a stored Moby choice is kept and written
    		// back on save.
    		mFlickrCheckBox.setChecked(mPostToFlickr);
    		mMobyCheckBox.setChecked(mPostToMoby);
    		mPicasaCheckBox.setChecked(mPostToPicasa);
    		mSmallPicsCheckBox.setChecked(mSmallPics);

    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		
		switch (requestCode) {
		 
		 // 21 is the request code that getPicasaCredentials uses to start the credentials screen.
		 case 21:
		
			 Bundle extras=intent.getExtras();
			 if (extras != null){
				 String usr=extras.getString("picasauserid");
				 String pwd=extras.getString("picasapassword");
				 
				 SharedPreferences shPref = getSharedPreferences("AlrozoPreferences",MODE_PRIVATE);
				 SharedPreferences.Editor editor = shPref.edit();

				 // Only non-null values are written, so a field that did not come back keeps any
				 // value already stored.
				 if (usr != null){
					 editor.putString("picasauserid", usr);
				 }
				 if (pwd != null){
					 editor.putString("picasapassword", pwd);
				 }
				 editor.commit();
				 
			 }
			 // Settings are saved and the screen finishes with 13 whether or not credentials came
			 // back.
			 saveSettingsAndFinish(13);
			 break;
		 default:
			 break;
		 }
		 
	 }
    
    
    private void returnResult() {
		
		SharedPreferences shPref = getSharedPreferences("AlrozoPreferences",MODE_PRIVATE);
		String picasaUserName=shPref.getString("picasauserid", null);
		
		// Only the user name is checked here. Because that name is null, getPicasaCredentials then
		// starts the credentials screen.
		if (mPicasaCheckBox.isChecked() && (picasaUserName==null)) {
			// finishes when the credentials come back
			getPicasaCredentials();
		} else {
			saveSettingsAndFinish(13);
		}
    }
	
	/**
	 * Writes the four box states in one commit, then returns resultAction with an intent naming
	 * Alrozo as its target class.
	 */
	private void saveSettingsAndFinish(int resultAction) {
		
		Toast.makeText(this, getResources().getString(R.string.saving_settings), Toast.LENGTH_LONG).show();
		SharedPreferences pref = getSharedPreferences("AlrozoPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("smallpics", mSmallPicsCheckBox.isChecked());
		editor.putBoolean("posttopicasa", mPicasaCheckBox.isChecked());
		editor.putBoolean("posttomoby", mMobyCheckBox.isChecked());
		editor.putBoolean("posttoflickr", mFlickrCheckBox.isChecked());
		editor.commit();
		Intent i= new Intent(this, Alrozo.class);
		setResult(resultAction, i);
		finish();
	}

    private void getPicasaCredentials(){

    	SharedPreferences shPref = getSharedPreferences("AlrozoPreferences",MODE_PRIVATE);
    	String usr=shPref.getString("picasauserid", null);
    	String pwd=shPref.getString("picasapassword", null);
    	
    	// Nothing is started when both values are already stored.
    	if (usr==null || pwd==null){
    		Intent i=new Intent(this, PicasaCredentialsActivity.class);
    		startActivityForResult(i, 21);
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
	protected void onSaveInstanceState(Bundle outState){
		
		super.onSaveInstanceState(outState);
		
		// The box states are saved rather than the fields, so onCreate restores what the user last
		// saw on screen.
		try {
			outState.putBoolean("posttoflickr", mFlickrCheckBox.isChecked());
			outState.putBoolean("posttomoby", mMobyCheckBox.isChecked());
			outState.putBoolean("posttopicasa", mPicasaCheckBox.isChecked());
			outState.putBoolean("smallpics", mSmallPicsCheckBox.isChecked());
		} catch (Exception e){
    		log.severe(e.getMessage());
    	}
	}
	
	/**
	 * Back saves the settings and goes no further: the default handling would finish this screen
	 * while the credentials screen is still open.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		
		switch (event.getKeyCode()) {
		
			case KeyEvent.KEYCODE_BACK:
				
				returnResult();
				// Returning true consumes the key. Every other key goes to the default handling
				// below.
				return true;
			default:
			break;
		}
		return super.onKeyDown(keycode, event);
	}
	
}
