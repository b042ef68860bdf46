/*
 * Shows the settings menu as a list and reports the chosen entry to the caller as a result code.
 * Entries come from string resources, and the "uselaconica" preference decides the credentials
 * entry and which service-switch entries appear. A click maps the entry text to a result code,
 * falling back to 14, then finishes with that code. The log level entry instead starts LogMenu and
 * still finishes with 14.
 */
package com.alrozo.android.dialog;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple list activity
 *
 */
public class SettingsMenu extends ListActivity {

	private boolean mUseLaconica;

    String userName = "";
	String userRealName = "";
	String url = "";
	
	/**
	 * The order here only sets the row positions; onListItemClick matches entries by text, not by
	 * position.
	 */
	List<String> menuList = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_menu);
        SharedPreferences settings = getSharedPreferences(LoginActivity.PREFS_NAME, 0);
    	// Defaults to false, so with nothing stored the Twitter entries are shown.
    	mUseLaconica = settings.getBoolean("uselaconica", false);
        
       if (mUseLaconica) {
        	menuList.add(getResources().getString(R.string.set_statusnet_credentials));
        } else {
        	menuList.add(getResources().getString(R.string.set_twitter_credentials));
        }
        menuList.add(getResources().getString(R.string.settings));
    	menuList.add(getResources().getString(R.string.my_profile));
    	menuList.add(getResources().getString(R.string.tweets_from));
    	menuList.add(getResources().getString(R.string.add_hash_tag));
    	menuList.add(getResources().getString(R.string.show_map));
       // Laconica mode adds two entries here instead of one, giving 11 rows instead of 10.
       if (!mUseLaconica) {
        	menuList.add(getResources().getString(R.string.use_statusnet));
        } else {
        	menuList.add(getResources().getString(R.string.use_twitter));
        	menuList.add(getResources().getString(R.string.switch_to_statusnet));
        }
    	menuList.add(getResources().getString(R.string.send_dm));
    	menuList.add(getResources().getString(R.string.help));
    	menuList.add(getResources().getString(R.string.log_level));
        
        

        // ArrayAdapter is used to map each item in the menuList array to the
        // textView in simple_list_item
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, R.layout.menu_row, 0, menuList);

        this.setListAdapter(arrayAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(this, Alrozo.class);

        // Any entry that no branch below matches returns 14.
        int resultCode = 14;
        
        // This is a literal English prefix, not a resource string, so it matches only entries
        // whose text starts with "Set ". It runs first and wins over every later comparison.
        if (menuList.get(position).startsWith("Set ")) {
        	resultCode = 9;
        } else if (menuList.get(position).equals(getResources().getString(R.string.photo_settings))) {
        	resultCode = 10;
        } else if (menuList.get(position).equals(getResources().getString(R.string.settings))) {
        	resultCode = 12;
        } else if (menuList.get(position).equals(getResources().getString(R.string.help))) {
        	resultCode = 13;
        } else if (menuList.get(position).equals(getResources().getString(R.string.google_photo_credentials))) {
        	resultCode = 22;
        } else if (menuList.get(position).equals(getResources().getString(R.string.add_hash_tag))) {
        	resultCode = 27;
        } else if (menuList.get(position).equals(getResources().getString(R.string.use_statusnet))) {
        	resultCode = 34;
        } else if (menuList.get(position).equals(getResources().getString(R.string.use_twitter))) {
        	resultCode = 36;
        } else if (menuList.get(position).equals(getResources().getString(R.string.switch_to_statusnet))) {
        	resultCode = 37;
        } else if (menuList.get(position).equals(getResources().getString(R.string.my_profile))) {
        	resultCode = 38;
        } else if (menuList.get(position).equals(getResources().getString(R.string.my_tweets))) {
        	resultCode = 4;
        } else if (menuList.get(position).equals(getResources().getString(R.string.tweets_from))) {
        	resultCode = 44;
        } else if (menuList.get(position).equals(getResources().getString(R.string.send_dm))) {
        	resultCode = 43;
        } else if (menuList.get(position).equals(getResources().getString(R.string.log_level))) {
        	// resultCode stays 14, so LogMenu opens while this menu still finishes with result 14.
        	doLogLevel();
        } else if (menuList.get(position).equals(getResources().getString(R.string.show_map))) {
        	resultCode = 40;
        }

        setResult(resultCode, intent);
        finish();
    }
    
	/**
	 * Started with startActivity, so the level choice is handled entirely inside LogMenu and no
	 * result comes back here.
	 */
	private void doLogLevel() {
		Intent intent = new Intent(this, LogMenu.class);
	   	startActivity(intent);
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
