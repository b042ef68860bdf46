/*
 * Edits the app's settings stored in the "AlrozoPreferences" SharedPreferences file and writes
 * them back when the screen is left. onCreate fills the fields from the saved instance state after
 * a recreation, or from the preferences otherwise, then sets up the language spinner and the
 * advanced language button. Back goes through onKeyDown to returnResult, which clamps the typed
 * numbers, commits the preferences and finishes with the given result code. If location tweeting
 * has just been switched on, returnResult first opens MessageActivity with request code 0, and
 * onActivityResult then calls returnResult(0) to do the save.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.alrozo.android.Alrozo;
import com.alrozo.android.lang.AdvancedLanguageSettings;
import com.alrozo.android.lang.Languages;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;
import com.alrozo.android.view.MyTextWatcher;

/**
 * This class shows the settings activity.
 */
public class UISettings extends Activity {

	private EditText mNrOfTweetsView;
	private EditText mNrOfDirectMessagesView;
	private CheckBox mEditBoxVertical;
	private CheckBox mEditBoxHorizontal;
	private CheckBox mTweetLocation;
	private CheckBox mShowPics;
	private CheckBox mUseTranslation;
	private CheckBox includeRetweetsBox;
	/**
	 * Loaded values used to fill the text fields; at save time they are parsed again from the
	 * fields, so the fields are what gets stored.
	 */
	private int mNrOfTweets;
	private int mNrOfDirectMessages;
	private Button mAdvancedLanguageSettings;
	/**
	 * Language codes from the comma-separated "myotherlanguages" preference; null when the key is
	 * absent, and handed unchanged to the advanced language screen.
	 */
	private String mMyOtherLanguages[];
	private String mMyLanguage;
	/**
	 * Whole-number refresh period; returnResult never stores less than 2.
	 */
	private int mRefreshPeriod;
	private EditText mRefreshPeriodBox;
	private final AlrozoLogger log = AlrozoLogger.getLogger();
	private Spinner mMyLanguageSpinner;
	/**
	 * Confidence factors are loaded and passed to the advanced language screen, but returnResult
	 * does not write them to the preferences.
	 */
	private double mLanguageConfidenceFactor;
	private double mUserConfidenceFactor;
	private TextWatcher myTextWatcher;
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      
	      // Only request code 0, the location message opened by returnResult, leads to a save, and
	      // its result code is ignored; request code 43 from the advanced language screen matches
	      // no case and does nothing here.
	      switch (requestCode) {
	      case 0:
	    	  returnResult(0);
	    	  break;
	      }
	    
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.fine("55; UISettings onCreate");
        
        // Resource defaults that both branches below overwrite; after a recreation, the saved
        // values replace them.
        mNrOfTweets = getResources().getInteger(R.integer.number_of_tweets);
        mNrOfDirectMessages = getResources().getInteger(R.integer.number_of_directmessages);
        
        // One watcher instance is shared by all three numeric fields.
        myTextWatcher = new MyTextWatcher();
        
        setContentView(R.layout.ui_settings);
        
        mShowPics = (CheckBox) findViewById(R.id.show_pics);
        mUseTranslation = (CheckBox) findViewById(R.id.translate);
        mTweetLocation = (CheckBox) findViewById(R.id.tweet_location);
        mEditBoxHorizontal = (CheckBox)findViewById(R.id.status_box_hor);
        mEditBoxVertical = (CheckBox)findViewById(R.id.status_box_ver);
        mNrOfTweetsView  = (EditText)findViewById(R.id.nr_of_tweets);
        mNrOfTweetsView.addTextChangedListener(myTextWatcher);
        mRefreshPeriodBox = (EditText)findViewById(R.id.refresh_period);
        mRefreshPeriodBox.addTextChangedListener(myTextWatcher);
        mNrOfDirectMessagesView  = (EditText)findViewById(R.id.nr_of_directmessages);
        mNrOfDirectMessagesView.addTextChangedListener(myTextWatcher);
        includeRetweetsBox = (CheckBox)findViewById(R.id.include_retweets_box);

        mAdvancedLanguageSettings = (Button)findViewById(R.id.advanced_language_settings);
        
        if (savedInstanceState != null) {
    		// fetch previous state (i.e. when changing orientation)
        	log.fine("77; UISettings savedInstanceState != null");
        	mNrOfTweets = savedInstanceState.getInt("numberoftweets");
        	mNrOfDirectMessages = savedInstanceState.getInt("numberofdirectmessages");
        	mMyLanguage = savedInstanceState.getString("mylanguage");
        	mMyOtherLanguages = savedInstanceState.getStringArray("myotherlanguages");
        	
            mShowPics.setChecked(savedInstanceState.getBoolean("showpics", false));
            mEditBoxHorizontal.setChecked(savedInstanceState.getBoolean("editboxhorizontal", false));
            mEditBoxVertical.setChecked(savedInstanceState.getBoolean("editboxvertical", false));
            includeRetweetsBox.setChecked(savedInstanceState.getBoolean("includeretweets", false));
            mTweetLocation.setChecked(savedInstanceState.getBoolean("tweetlocation", false));
            mUseTranslation.setChecked(savedInstanceState.getBoolean("usetranslation", false));
        	// If the saved state lacks a factor, the integer resource is scaled by 0.1, so a
        	// resource value of 4 gives 0.4.
        	mLanguageConfidenceFactor = savedInstanceState.getDouble("languageconfidencefactor", getResources().getInteger(R.integer.lang_conf_factor) * 0.1);
        	mUserConfidenceFactor = savedInstanceState.getDouble("userconfidencefactor", getResources().getInteger(R.integer.user_conf_factor) * 0.1);
        } 
        else {
    		// fetch user preferences 
        	log.fine("111; UISettings savedInstanceState == null");
    		// Mode 0 is Context.MODE_PRIVATE; every read and write in this class uses the same
    		// file name.
    		SharedPreferences settings = getSharedPreferences("AlrozoPreferences", 0);
            mRefreshPeriod = settings.getInt("refreshperiod", 3);
            mShowPics.setChecked(settings.getBoolean("showpicturesinportraitview", true));
            mUseTranslation.setChecked(settings.getBoolean("usetranslation", false));
        	// A missing key falls back to the same resource default used above.
        	mNrOfTweets = settings.getInt("numberoftweets", getResources().getInteger(R.integer.number_of_tweets));
        	log.fine("119; refresh period = "+mNrOfTweets);
        	mNrOfDirectMessages = settings.getInt("numberofdirectmessages", getResources().getInteger(R.integer.number_of_directmessages));
            includeRetweetsBox.setChecked(settings.getBoolean("includeretweets", true));
            mTweetLocation.setChecked(settings.getBoolean("tweetlocation", false));
            mEditBoxVertical.setChecked(settings.getBoolean("editboxvertical", false));
            mEditBoxHorizontal.setChecked(settings.getBoolean("editboxhorizontal", false));
            mMyLanguage = getSharedPreferences("AlrozoPreferences", 0).getString("mylanguage", "en");
            // The stored value is a comma-separated list, so "de,fr" becomes {"de", "fr"}; an
            // empty stored string leaves the array as it was, and an absent key sets it to null.
            if (getSharedPreferences("AlrozoPreferences", 0).contains("myotherlanguages")) {
            	String firstOtherLanguageS = getSharedPreferences("AlrozoPreferences", 0).getString("myotherlanguages", null);
            	if (firstOtherLanguageS.length() > 0) {
            		mMyOtherLanguages = firstOtherLanguageS.split(",");
            	}
            }
            else {
            	mMyOtherLanguages = null;
            }
            mUseTranslation.setChecked(settings.getBoolean("usetranslation", false));
        	
        	// get language confidence factor
            mLanguageConfidenceFactor = Double.parseDouble(settings.getString("languageconfidencefactor", "0.1"));
            mUserConfidenceFactor = Double.parseDouble(settings.getString("userconfidencefactor", "0.4"));
        }
        // The refresh period is read from the preferences on every start, also after a recreation,
        // because the "refreshperiod" value saved in onSaveInstanceState is not read back.
        mRefreshPeriod = getSharedPreferences("AlrozoPreferences", 0).getInt("refreshperiod", 3);
        
        // The numeric fields get their values as text, which is what returnResult parses on save.
        mRefreshPeriodBox.setText(""+mRefreshPeriod);
    	mNrOfTweetsView.setText("" + mNrOfTweets);
    	mNrOfDirectMessagesView.setText("" + mNrOfDirectMessages);
        
    	mAdvancedLanguageSettings.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	advancedLanguageSettings();
                }
            });

    	mMyLanguageSpinner = (Spinner)findViewById(R.id.my_language);
    	// The spinner shows display names, while getPosition searches Languages.getLanguages();
    	// the position only matches if both arrays list the languages in the same order.
    	SpinnerAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, Languages.getLanguageStrings());
        mMyLanguageSpinner.setAdapter(adapter);
    	mMyLanguageSpinner.setSelection(this.getPosition(mMyLanguage));
    }
    
    /**
     * Linear, case-insensitive search for the language code; with no match, null included, it
     * returns 0 and the spinner selects the first entry.
     */
    private int getPosition(String language) {
        for(int i = 0; i < Languages.getLanguages().length; i++) {
        	if (Languages.getLanguages()[i].equalsIgnoreCase(language)) {
        		return i;
        	}
        }
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save values during rotation
        try {
	        // An exception here is logged and the keys after it are not written, so onCreate falls
	        // back to its defaults for them.
	        outState.putInt("refreshperiod", mRefreshPeriod);
	        outState.putInt("numberoftweets", mNrOfTweets);
	        outState.putInt("numberofdirectmessages", mNrOfDirectMessages);
	        outState.putString("mylanguage", mMyLanguage);
	        outState.putStringArray("myotherlanguages", mMyOtherLanguages);
	        outState.putBoolean("showpics", mShowPics.isChecked());
	        outState.putBoolean("usetranslation", mUseTranslation.isChecked());
	        outState.putBoolean("includeretweets", includeRetweetsBox.isChecked());
	        outState.putBoolean("tweetlocation", mTweetLocation.isChecked());
	        outState.putBoolean("editboxvertical", mEditBoxVertical.isChecked());
	        outState.putBoolean("editboxhorizontal", mEditBoxHorizontal.isChecked());
	        outState.putDouble("languageconfidencefactor", mLanguageConfidenceFactor);
	        outState.putDouble("userconfidencefactor", mUserConfidenceFactor);
        }
        catch(Exception e) {
        	log.severe(e.getMessage());
        }
    }

    /**
     * Save the settings and return to the main screen
     * @param action - the int value used to determine the next action in Alrozo processing
     */
	@SuppressWarnings("boxing")
	private void returnResult(int action) {

		// Only a change from off to on triggers the message, since the stored flag is compared
		// with the checkbox; a missing stored flag counts as on, so no message is shown. Action 0
		// skips this check, which lets the call from onActivityResult save once the message has
		// been closed.
		if (action != 0 && !getSharedPreferences("AlrozoPreferences", 0).getBoolean("tweetlocation", true) && mTweetLocation.isChecked()) {
			// location tweeting was just switched on: show the account settings message first
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("messagetext", getResources().getString(R.string.message_tag_setting)+" http://twitter.com/account/settings");
			startActivityForResult(intent, 0);
		}
		else {
			Toast.makeText(getApplicationContext(),"Saving settings...",Toast.LENGTH_SHORT).show();
			
	    	// save settings and return to the Alrozo processing loop
			// get number of direct messages
			String nrOfDirectMessagesS = mNrOfDirectMessagesView.getText().toString();
			// A blank entry becomes 0, and 0 means the default of 3; values above 200 are cut to
			// 200. So "" gives 3, "500" gives 200 and "50" stays 50.
			if (nrOfDirectMessagesS.trim().length() == 0) {
				nrOfDirectMessagesS = "0";
			}
			mNrOfDirectMessages = Integer.parseInt(nrOfDirectMessagesS);
			// set default values when entered value is 0
			if (mNrOfDirectMessages == 0) {
				mNrOfDirectMessages = 3;
			}
			else 
			if (mNrOfDirectMessages > 200) {
				mNrOfDirectMessages = 200;
			}
			
			// get number of tweets
			String nrOfTweetsS = mNrOfTweetsView.getText().toString();
			// Same rule as for direct messages: blank or 0 gives 3, and values above 200 give 200.
			if (nrOfTweetsS.trim().length() == 0) {
				nrOfTweetsS = "0";
			}
			mNrOfTweets = Integer.parseInt(nrOfTweetsS);
			// set default values when entered value is 0
			if (mNrOfTweets == 0) {
				mNrOfTweets = 3;
			}
			else
			if (mNrOfTweets > 200) {
				mNrOfTweets = 200;
			}
			
			// get refresh period
			String refreshPeriodS = mRefreshPeriodBox.getText().toString();
			if (refreshPeriodS.trim().length() == 0) {
				refreshPeriodS = "0";
			}
			// Parsed as a float so decimal entries are accepted. Values below 2 are raised to 2,
			// then adding 0.5 and truncating rounds to the nearest whole number: "1" gives 2,
			// "3.4" gives 3 and "3.6" gives (int) 4.1 = 4.
			float refreshPeriodT = Float.parseFloat(refreshPeriodS);
			if (refreshPeriodT < 2f) {
				// no less than 2
				refreshPeriodT = 2f;
			}
			mRefreshPeriod = (int) (refreshPeriodT + 0.5);
			// The spinner's display string is mapped back to the language code that is stored
			// under "mylanguage".
			mMyLanguage = Languages.getLanguageFromString((String)mMyLanguageSpinner.getSelectedItem());
	
			// save values to preferences
			SharedPreferences settings = getSharedPreferences("AlrozoPreferences", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("refreshperiod", mRefreshPeriod);
			editor.putBoolean("showpicturesinportraitview", mShowPics.isChecked());
			editor.putBoolean("usetranslation", mUseTranslation.isChecked());
			editor.putString("mylanguage", mMyLanguage);
			editor.putInt("numberoftweets", mNrOfTweets);
			editor.putInt("numberofdirectmessages", mNrOfDirectMessages);
			editor.putBoolean("includeretweets", includeRetweetsBox.isChecked());
			editor.putBoolean("tweetlocation", mTweetLocation.isChecked());
			editor.putBoolean("editboxvertical", mEditBoxVertical.isChecked());
			editor.putBoolean("editboxhorizontal", mEditBoxHorizontal.isChecked());
			// Commit the edits!
			editor.commit();
	
	    	// The result intent carries no extras; the action code is the only information
	    	// returned.
	    	Intent intent = new Intent(this, Alrozo.class);
	    	
	    	setResult(action, intent); 
	    	finish();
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
	
    /**
     * Advanced language settings 
     */
    private void advancedLanguageSettings() {
		// Open the advanced language settings
    
        Intent intent = new Intent(this, AdvancedLanguageSettings.class);
        // language and user confidence factors 
        intent.putExtra("languageconfidencefactor", mLanguageConfidenceFactor);
        // The result comes back under request code 43, which onActivityResult does not handle, so
        // this screen's fields are not updated from that screen.
        intent.putExtra("userconfidencefactor", mUserConfidenceFactor);
        intent.putExtra("myotherlanguages", mMyOtherLanguages);
        startActivityForResult(intent, 43);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the settings through returnResult(13) and goes no further: the default
		// handling would finish this screen while the location message is still open.
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			returnResult(13);
			return true;
		}
		// default behavior
		return super.onKeyDown(keyCode, event);
	}

}
