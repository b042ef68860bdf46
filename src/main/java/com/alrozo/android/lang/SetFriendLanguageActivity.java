/*
 * Lets the user pick the language for one friend. The choices are a spinner of code/Name entries
 * headed by "--/none" and two check boxes, auto detect and don't translate, where checking one
 * unchecks the other. The friend name and current language come from the intent extras, or from
 * saved state when the screen is recreated. Pressing Back turns the choice into a language code,
 * "dont" or an empty string, and returns it with the friend name under result 13.
 */
package com.alrozo.android.lang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetFriendLanguageActivity extends Activity {
	
	final AlrozoLogger log = AlrozoLogger.getLogger();
	
	private TextView mTitle;
	private CheckBox mAutoDetectBox;
	private CheckBox mDontTranslateBox;
	private TextView mFriendLanguageText;
	
	/**
	 * When this is null, the title falls back to the generic text and the language label is left
	 * as the layout sets it.
	 */
	private String mFriendName;
	private Spinner mMyLanguageSpinner;	
	/**
	 * Holds "dont", "" or a code such as "fr". It is set only from the extras or in returnResult
	 * and is not restored from saved state.
	 */
	private String mFriendLanguage;
 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_language);
		
	
		mAutoDetectBox = (CheckBox) findViewById(R.id.auto_detect);
		mDontTranslateBox = (CheckBox) findViewById(R.id.dont_translate);
		mTitle = (TextView) findViewById(R.id.title);
		
		mMyLanguageSpinner = (Spinner) findViewById(R.id.friend_language);
		mFriendLanguageText = (TextView) findViewById(R.id.friend_language_text);
		
		// Row 0 is the "--/none" placeholder, so spinner row p maps to Languages entry p-1.
		List<String> langs = new ArrayList<String>();
    	langs.add("--/none");
    	langs.addAll(Arrays.asList(Languages.getLanguageStrings()));
		SpinnerAdapter myLangAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, langs.toArray(new String[langs.size()]));
		mMyLanguageSpinner.setAdapter(myLangAdapter);
		
		mDontTranslateBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDontTranslateBox.isChecked()){
					mAutoDetectBox.setChecked(false);
				}
			}
		});
		
		// Auto detect also resets the spinner to "--/none"; checking don't translate leaves the
		// spinner as it is.
		mAutoDetectBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mAutoDetectBox.isChecked()){
					mDontTranslateBox.setChecked(false);
		        	mMyLanguageSpinner.setSelection(0);
				}
			}
		});
		
	    if(savedInstanceState != null){
        	// Restores the spinner row directly rather than a code, so mFriendLanguage stays unset
        	// on this path.
        	int position = savedInstanceState.getInt("friendlanguage");
		    mMyLanguageSpinner.setSelection(position);
        	mFriendName = savedInstanceState.getString("friendname");
        	mDontTranslateBox.setChecked(savedInstanceState.getBoolean("donttranslate", false));
        	mAutoDetectBox.setChecked(savedInstanceState.getBoolean("autodetect", false));
        	
	    } else {
	      //read the data passed into this intent
	      	mFriendName = (String)getIntent().getExtras().get("user");
	    	mFriendLanguage = (String)getIntent().getExtras().get("friendlanguage");
	    	
	        if("dont".equals(mFriendLanguage)){
	        	mDontTranslateBox.setChecked(true);
	        	mFriendLanguage = "";
	        } else if("".equals(mFriendLanguage) || mFriendLanguage == null){
	        	mMyLanguageSpinner.setSelection(0);
	        } else {
	        	// getPosition gives the index in the code list, so "fr" at index 11 selects
	        	// spinner row 12, "fr/French".
	        	int pos = getPosition(mFriendLanguage);
	        	mMyLanguageSpinner.setSelection(pos+1);
	        }
	     }
	    
	    if(mFriendName != null){
	    	mTitle.setText("Language settings for "+mFriendName);
	    	mFriendLanguageText.setText(mFriendName+"'s preferred language");
	    } else {
	    	mTitle.setText("Language settings");
	    }
	}
	
	/**
	 * Searches the code list without regard to case. An unknown code returns 0, which the caller
	 * turns into row 1, "en/English".
	 */
	private int getPosition(String language){
		for(int x=0; x < Languages.getLanguages().length; x++){
			if(Languages.getLanguages()[x].equalsIgnoreCase(language)){
				return x;
			}
		}
		return 0;
	}
	
	private void returnResult(int result){
		Intent intent = new Intent(this, Alrozo.class);
		// Don't translate wins over auto detect, and auto detect wins over the spinner. Auto
		// detect and the placeholder both give an empty code.
		if(mDontTranslateBox.isChecked()){
			mFriendLanguage = "dont";
		} else if(mAutoDetectBox.isChecked()){
			mFriendLanguage = "";
		} else if("--/none".equals(mMyLanguageSpinner.getSelectedItem())){
			mFriendLanguage = "";
		} else {
			// Removes the placeholder offset, so row 12 maps to code index 11, "fr".
			mFriendLanguage = Languages.getLanguages()[mMyLanguageSpinner.getSelectedItemPosition()-1];
		}
		
		// Extras are attached only for result 13, the code the Back handler passes.
		if (result == 13){
			intent.putExtra("user", mFriendName);
			intent.putExtra("friendlanguage", mFriendLanguage);
		} 
		
		setResult(result,intent);
		finish();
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
         try{
         	outState.putString("friendname", mFriendName);
        	outState.putBoolean("autodetect", mAutoDetectBox.isChecked());
        	outState.putBoolean("donttranslate", mDontTranslateBox.isChecked());
        	// Stores the spinner row, which onCreate restores before it restores the check boxes.
        	outState.putInt("friendlanguage", mMyLanguageSpinner.getSelectedItemPosition());
        	
         }catch(Exception e){
        	 log.severe(e.getMessage());
         }
     }
	
	 public boolean onKeyDown(int keyCode, KeyEvent event){

	         // Back returns the choice with result 13 and finishes, then the default key handling
	         // runs.
	         switch(event.getKeyCode()){
	         case KeyEvent.KEYCODE_BACK:
	         	returnResult(13);
	         }
	         return super.onKeyDown(keyCode, event);    
	     }

	
}
