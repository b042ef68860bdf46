/*
 * Lets the user edit a list of extra languages and two numeric confidence factors, then saves them
 * to shared preferences when Back is pressed. Values come from the saved instance state if there
 * is one, otherwise from the launching intent's extras, and the factors are shown in two text
 * fields. Tapping the more-languages view opens a checkbox menu with request code 6. A result code
 * of 13 from that menu replaces the language list with the codes of the checked entries. On Back,
 * the list is saved as comma-joined codes and the factors as strings; the screen then finishes
 * with result 13.
 */
package com.alrozo.android.lang;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrozo.android.Alrozo;
import com.alrozo.android.dialog.CheckBoxMenu;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.List;

public class AdvancedLanguageSettings extends Activity {
	
	/**
	 * Name of the preferences file that returnResult writes; it is opened with mode 0, which is
	 * the private mode.
	 */
	private static final String PREFS_NAME = "AlrozoPreferences";
	
	final AlrozoLogger log = AlrozoLogger.getLogger();
	
	
	/**
	 * Entries in code/Name form for the checkbox menu. The menu returns its selections in this
	 * form, and onActivityResult reduces them to codes such as "en" or "zh-CN".
	 */
	String[] languages = {
			"en/English", "ar/Arabic", "bg/Bulgarian", "zh-CN/Chinese",
			"zh-TW/Chinese", "ca/Catalan", "hr/Croatian", "cs/Czech",
			"da/Danish", "nl/Dutch", "fi/Finnish", "fr/French",
			"de/German", "el/Greek", "he/Hebrew", "hi/Hindi",
			"id/Indonesian", "it/Italian", "ja/Japanese", "ko/Korean",
			"lv/Latvian", "lt/Lithuanian", "no/Norwegian", "pl/Polish",
			"pt/Portuguese", "ro/Romanian", "ru/Russian", "es/Spanish",
			"sr/Serbian", "sk/Slovak", "sl/Slovenian", "sv/Swedish",
			"uk/Ukrainian", "vi/Vietnamese"}; 

	
	/**
	 * Holds bare language codes, not code/Name entries; it stays null until saved state, extras or
	 * a menu result set it.
	 */
	private String[] mMyOtherLanguages;
	/**
	 * When neither saved state nor extras supply a factor, it stays 0.0, so its field shows "0.0".
	 */
	private double mLanguageConfidenceFactor;
	private double mUserConfidenceFactor;
	
	private TextView mMoreLanguages;
	private EditText mLanguageConfidenceView;
	private EditText mUserConfidenceView;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advanced_language_settings);
		
		//Buttons
		mMoreLanguages = (TextView)this.findViewById(R.id.more_languages);
		
		//Input fields
		mLanguageConfidenceView = (EditText)this.findViewById(R.id.language_confidence_factor);
		mUserConfidenceView = (EditText)this.findViewById(R.id.user_confidence_factor);

		//grab data passed into this intent
        if(savedInstanceState != null) {
        	mMyOtherLanguages = savedInstanceState.getStringArray("myotherlanguages");
        	mLanguageConfidenceFactor = savedInstanceState.getDouble("languageconfidencefactor");
        	mUserConfidenceFactor = savedInstanceState.getDouble("userconfidencefactor");
        } else { 
        	Bundle extras = getIntent().getExtras(); 
        	if(extras != null) {
        		mMyOtherLanguages = extras.getStringArray("myotherlanguages");
        		mLanguageConfidenceFactor = extras.getDouble("languageconfidencefactor");
        		mUserConfidenceFactor = extras.getDouble("userconfidencefactor");
        	}
        }
        mLanguageConfidenceView.setText(Double.toString(mLanguageConfidenceFactor));
		mUserConfidenceView.setText(Double.toString(mUserConfidenceFactor));
		
		

		//initialize click events for buttons
		mMoreLanguages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				moreLanguages();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try{
        	outState.putStringArray("myotherlanguages", mMyOtherLanguages);
        	outState.putDouble("languageconfidencefactor", mLanguageConfidenceFactor);
        	outState.putDouble("userconfidencefactor", mUserConfidenceFactor);
        	// Replaced by the text fields' values. Text that does not parse throws, and that factor
        	// and the one after it keep the values written above.
        	outState.putDouble("languageconfidencefactor", Double.parseDouble(mLanguageConfidenceView.getText().toString()));
        	outState.putDouble("userconfidencefactor", Double.parseDouble(mUserConfidenceView.getText().toString()));
        }catch(Exception e){
        	log.severe(e.getMessage());
        }
    }


	/**
	 * Saves the settings and closes the screen with the given result code. The returned intent
	 * carries no extras, so the values travel only through the preferences file.
	 */
	private void returnResult(int result) {

		Intent intent = new Intent(this, Alrozo.class);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// A null or empty list removes the key instead of storing an empty string; {"fr","de"} is
		// saved as "fr,de".
		if(mMyOtherLanguages != null && mMyOtherLanguages.length > 0){
			editor.putString("myotherlanguages", this.concatString(mMyOtherLanguages));
		} else {
			editor.remove("myotherlanguages");
		}
		// The factors are read from their boxes and stored as strings, so 0.75 is saved as "0.75".
		try {
			// If a box does not parse, the catch keeps the earlier value for that factor and for
			// any factor after it. The language factor may already be updated when the user factor
			// fails.
			mLanguageConfidenceFactor = Double.parseDouble(mLanguageConfidenceView.getText().toString());
			mUserConfidenceFactor = Double.parseDouble(mUserConfidenceView.getText().toString());
		} catch (NumberFormatException e) {
			log.severe(e.getMessage());
		}
		editor.putString("languageconfidencefactor", mLanguageConfidenceFactor+"");
		editor.putString("userconfidencefactor", mUserConfidenceFactor+"");
		// commit writes synchronously, so the values are on disk before finish.
		editor.commit();

		setResult(result,intent);
		
		Toast.makeText(getApplicationContext(), "Saving settings...", Toast.LENGTH_SHORT).show();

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
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent){
		  
	     // Only request 6 with result 13 is handled; any other pair leaves the list as it was.
	     switch(requestCode){
	     case 6: 
	    	 switch (resultCode){
	     		case 13:
	     			Bundle bundle = returnedIntent.getExtras();
	     			if (bundle != null){
	     				// Selections arrive as code/Name strings, so "zh-TW/Chinese" becomes
	     				// "zh-TW" and "fr/French" becomes "fr". Null or empty entries are skipped.
	     				String[] selected = bundle.getStringArray("selecteditems"); 
	     				List<String> uncheckedList = new ArrayList<String>();
	     				if(selected != null && selected.length > 0){
	     					for(String lang : selected){
	     						if(lang != null && lang.length() > 0){
	     							uncheckedList.add(Languages.getLanguageFromString(lang));

	     						}
	     					}
	     				}

	     				// An empty selection gives an empty array, which returnResult treats like
	     				// no list and removes the key.
	     				mMyOtherLanguages =  uncheckedList.toArray(new String[uncheckedList.size()]);	     	
	     			}
	     		break;
	     	}
	     	break;
	     }
	     
	    
    }
 
	/**
	 * Converts the stored codes back to code/Name form so the menu can pre-check them; a code with
	 * no match becomes "--/none". The full list is passed under "items".
	 */
	private void moreLanguages(){
		Intent i = new Intent(this, CheckBoxMenu.class);
		String[] selectedItems = new String[0];
		if(mMyOtherLanguages != null){
			selectedItems = new String[mMyOtherLanguages.length];
		}
		for(int x=0;x<selectedItems.length; x++){
			selectedItems[x] = Languages.getLanguageString(mMyOtherLanguages[x]);
		}
		i.putExtra("selecteditems", selectedItems);
		i.putExtra("items", languages);
		i.putExtra("title","More languages.");
				
				
		// Request code 6 must match the case in onActivityResult.
		startActivityForResult(i,6);
	}
	

	
	/**
	 * Appends each non-empty item followed by a comma, then removes the final character, so
	 * {"fr","","de"} gives "fr,de".
	 */
	private String concatString( String[]  items){
		String joined = "";
		if(items == null || items.length == 0) return ""; 
		StringBuilder sb = new StringBuilder("");
		if(items != null && items.length > 0){
			for(String str : items){
				if(str.length() > 0){
					sb.append(str+",");
				}
			}
			sb.delete(sb.length()-1, sb.length());
			joined = sb.toString();	
		}
		return joined;
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first saves and finishes with result 13, then the default key handling runs.
        switch(event.getKeyCode()){
        case KeyEvent.KEYCODE_BACK:
        	this.returnResult(13);
        }
        return super.onKeyDown(keyCode, event);    
    }
	
}
