/*
 * Builds a list menu of actions for a user or a tweet and returns the chosen entry to Alrozo.
 * onCreate takes its inputs from the saved instance state after a recreation or from the intent
 * extras, then picks a layout and fills menuList according to type. Types 2 and 4 give user
 * actions under a name heading, 3 gives tweet actions, and other values leave the list empty.
 * onSaveInstanceState stores the same inputs under the keys onCreate reads. onListItemClick
 * returns the clicked position as the result code, together with the entry's text, the user, the
 * tweet text, the status id and the url.
 */
package com.alrozo.android.dialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.lang.Languages;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.List;

public class UserMenu  extends ListActivity {

	private String userName = "";
	private String text = "";
	private String userRealName = "";
	private String url = "";
	/**
	 * Entries in display order; the clicked index is both the result code and the lookup for the
	 * "action" extra.
	 */
	private final List<String> menuList = new ArrayList<String>();
	/**
	 * Selects the layout and the menu entries in onCreate.
	 */
	private Integer type;
	private Integer longClick;
	private int timeline;
	private String language = null;
	private String statusid;
	private boolean useTranslation = false;
	private boolean isFavorited = false;
	private boolean canDelete = false;
    private final AlrozoLogger log = AlrozoLogger.getLogger();
    
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.fine("27; UserMenu onCreate");
		
    	Bundle extras = getIntent().getExtras();
		if (savedInstanceState != null) {
			userName = (String)savedInstanceState.get("username");
			text = (String)savedInstanceState.get("text");
			// Values are read with get and cast to their boxed types; the Boolean and Integer
			// casts are unboxed into the primitive fields.
			canDelete = (Boolean)savedInstanceState.get("candelete");
	    	userRealName = (String)savedInstanceState.get("userrealname");
	    	statusid = (String)savedInstanceState.get("statusid");
	    	timeline = (Integer)savedInstanceState.get("timeline");
	    	language = (String)savedInstanceState.get("language");
	    	useTranslation = (Boolean)savedInstanceState.get("usetranslation");
	    	isFavorited = (Boolean)savedInstanceState.get("isfavorited");
	    	// A missing real name falls back to the screen name, so the heading shows the screen
	    	// name alone.
	    	if (userRealName == null) {
	    		userRealName = userName;
	    	}
	    	url = (String)savedInstanceState.get("url");
	    	type = (Integer)savedInstanceState.get("type");
	    	longClick = (Integer)savedInstanceState.get("longclick");
		}
		else {
	    	userName = (String)extras.get("user");
	    	text = (String)extras.get("text");
	    	statusid = (String)extras.get("statusid");
	    	timeline = (Integer)extras.get("timeline");
	    	userName = extras.getString("user");
	    	text = extras.getString("text");
	    	// getBoolean gives false for a missing extra, so a caller that passes neither flag
	    	// gets no delete entry and the plain favorite entry.
	    	canDelete = extras.getBoolean("candelete");
	    	userRealName = extras.getString("user_real_name");
	    	timeline = (Integer)extras.get("timeline");
	    	language = extras.getString("friendlanguage");
	    	isFavorited = extras.getBoolean("isfavorited");
	    	// Whether translation is used comes from the preferences, not from the intent.
	    	useTranslation = getSharedPreferences("AlrozoPreferences", 0).getBoolean("usetranslation",false);
	    	if (userRealName == null) {
	    		userRealName = userName;
	    	}
	    	url = (String)extras.get("url");
	    	type = (Integer)extras.get("type");
	    	longClick = (Integer)extras.get("longclick");
		}
		// Only the first 20 characters go into the retweet entry: a 33-character text "Hello
		// world, this is a long tweet" becomes "Hello world, this is".
		String shortText = text;
		if (text.length() > 20) {
			shortText = text.substring(0, 20);
		}

		if (type == 2 || type == 4) {
		    setContentView(R.layout.user_menu);
		    // name / language in heading
			TextView friendName = (TextView)findViewById(R.id.friend_name);
			final TextView friendLanguage = (TextView)findViewById(R.id.friend_language);
			if (useTranslation) {
				friendLanguage.setText("(language: "+ Languages.getLanguageString(language)+")");
				friendLanguage.setVisibility(android.view.View.VISIBLE);
			}
    		// show screen name: real name or screen name + real name when they differ
	    	if (userName.equals(userRealName)) {
	    		friendName.setText(userRealName);
	    	}
	    	else {
	    		friendName.setText(userName+": "+userRealName);
	    	}
		}
		else
		{
		    setContentView(R.layout.click_menu);
		}
		// Positions depend on type and flags, and the caller only gets the position as the result
		// code. For type 2 with a url, the website entry is at 5 and the profile entry at 6. For
		// type 4, which has no stop-following entry, the same entries sit at 4 and 5.
		if (type == 2 || type == 4) {
	    	menuList.add(getResources().getString(R.string.send_dm_to)+" "+userName);
	    	menuList.add(userName+getResources().getString(R.string.s_messages));
	    	menuList.add(userName+getResources().getString(R.string.s_favorites));
	    	menuList.add(getResources().getString(R.string.view_lists));
	    	if (type == 2) {
	        	menuList.add(getResources().getString(R.string.stop_following));
	    	}
	    	if (url != null) {
	    		menuList.add(getResources().getString(R.string.view_website));
	    	}
	    	menuList.add(getResources().getString(R.string.view_profile));
	    	if (type == 2 && useTranslation) {
	    		menuList.add(getResources().getString(R.string.language_settings));
	    	}
		}
		else 
		if (type == 3) {
			menuList.add(getResources().getString(R.string.tweet));
			menuList.add(getResources().getString(R.string.reply)+" "+userName);
			menuList.add(getResources().getString(R.string.send_dm_to)+" "+userName);
			menuList.add(getResources().getString(R.string.dm));
	        menuList.add(getResources().getString(R.string.retweet)+" "+shortText);
	        if (isFavorited) {
				menuList.add(getResources().getString(R.string.unfavorite));
	        }
	        else {
	        	menuList.add(getResources().getString(R.string.favorite));
	        }
	        if (canDelete) {
	        	menuList.add(getResources().getString(R.string.delete)+text.substring(0, text.length()>20?20:text.length()));
	        }
		}
		
	    // With a text view id of 0, ArrayAdapter treats the whole menu_row layout as the TextView
	    // for each entry.
	    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.menu_row, 0, menuList);
	    setListAdapter(arrayAdapter);
    }
    
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putInt unboxes type and longClick; an exception is logged, and any keys after the
        // failing call are not written.
        try {
	        outState.putString("username", userName);
	        outState.putString("text", text);
	        outState.putString("userrealname", userRealName);
	        outState.putString("statusid", statusid);
	        outState.putInt("timeline", timeline);
	        outState.putBoolean("candelete", canDelete);
	        outState.putString("language", language);
	        outState.putBoolean("usetranslation", useTranslation);
	        outState.putBoolean("isfavorited", isFavorited);
	        outState.putString("url", url);
	        outState.putInt("type", type);
	        outState.putInt("longclick", longClick);
        }
        catch(Exception e) {
        	log.severe(e.getMessage());
        }
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
    	// The "user_action" marker and the "action" text let the receiver know where the result
    	// came from and which entry was picked, whatever the position.
    	Intent intent = new Intent(this, Alrozo.class);
    	// mark as user menu...
    	intent.putExtra("user_action", "usermenu");
    	intent.putExtra("user", userName);
    	intent.putExtra("text", text);
    	intent.putExtra("statusid", statusid);
    	intent.putExtra("url", url);
    	intent.putExtra("action", menuList.get(position));
    	
    	// return result based on selected action and return to the Alrozo processing loop
    	setResult(position, intent);
    	finish();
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
