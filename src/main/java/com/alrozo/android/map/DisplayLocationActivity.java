/*
 * Shows the names passed in the intent as a sorted, tappable list and returns the tapped one to
 * the caller.
 */
package com.alrozo.android.map;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists the users whose markers stand close together on the map; a tap returns the user's name
 * under "user" with result code 113.
 */
public class DisplayLocationActivity extends ListActivity {

	private final ArrayList<String> mUserNames = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("bundle");
		// A missing bundle or map leaves the list empty.
		if (bundle != null) {
			// Only the map's values are shown; its keys are ignored.
			HashMap<String, String> userNames = (HashMap<String, String>) bundle.getSerializable("usernames");
			if (userNames != null)
				mUserNames.addAll(userNames.values());
		}
		// Sorting before the adapter is built keeps list positions equal to indexes in mUserNames,
		// which onListItemClick relies on.
		Collections.sort(mUserNames);
		setContentView(R.layout.menu);
		((TextView) findViewById(R.id.title)).setText(R.string.view_profile);
		// A text view id of 0 tells ArrayAdapter that the row layout itself is the TextView.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.menu_row, 0, mUserNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, AlrozoMap.class);
		intent.putExtra("user", mUserNames.get(position));
		setResult(113, intent);
		finish();
	}
}
