/*
 * Shows one list's details, copying seven string extras into the matching TextViews of
 * show_list_info. Back closes the screen.
 */
package com.alrozo.android.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alrozo.android.twitter.R;

public class ShowListInfo extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = null;
		
		if(getIntent() != null) {
			extras = getIntent().getExtras();
		}
		
		// The layout is set only when extras exist; without an intent or extras, no content view
		// is set at all.
		if(extras != null) {
			setContentView(R.layout.show_list_info);
			
			TextView tv = (TextView)findViewById(R.id.list_name);
			tv.setText(extras.getString("listname"));
			
			tv = (TextView)findViewById(R.id.full_name);
			tv.setText(extras.getString("fullname"));
			
			tv = (TextView)findViewById(R.id.list_description);
			tv.setText(extras.getString("description"));
			
			tv = (TextView)findViewById(R.id.members);
			tv.setText(extras.getString("membercount"));
			
			tv = (TextView)findViewById(R.id.subscribers);
			tv.setText(extras.getString("subscribercount"));
			
			tv = (TextView)findViewById(R.id.mode);
			tv.setText(extras.getString("mode"));
			
			tv = (TextView)findViewById(R.id.user_name);
			tv.setText(extras.getString("username"));

		}	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes and returns false; every other key returns true, so it is reported as
		// handled.
		boolean r = true;
		
		switch(event.getKeyCode()) {
		case 4: {
				finish();
				r = false;
				break;
			}
		}
	
		return r;
	}

}
