/*
 * Adds one radio button per list in the "items" extra, using the list's position as the button id,
 * so a checked id is also an index into menuList. The button whose list id matches the "preset"
 * extra, ignoring case, starts checked. Back returns the checked id as the result code. A long
 * press on a button opens ShowListInfo with that list's details. The lists, title, preset and
 * selection index are written to the saved-instance bundle and restored from it.
 */
package com.alrozo.android.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alrozo.android.data.TwitterList;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListsRadioMenu extends Activity {
		
	private RadioGroup mRadioGroup;
	private String title;
    private String preset;

    /**
     * Request code for the details screen; onActivityResult only calls the superclass, so that
     * result is not read.
     */
    private final static int SHOW_DETAILS = 1;
	
    final AlrozoLogger log = AlrozoLogger.getLogger();
    private List<TwitterList> menuList = null;
	private final ArrayList<String> subscribedLists = new ArrayList<String>();
	
	/**
	 * Starts at -1 and is carried through the saved state under "listselected".
	 */
	protected int selectedList = -1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // On recreation each value comes from the saved bundle instead of the intent extras.
        if(savedInstanceState != null) {
        	menuList = (List<TwitterList>)savedInstanceState.getSerializable("items");
        	title = savedInstanceState.getString("title");
        	preset = savedInstanceState.getString("preset");
        	selectedList = savedInstanceState.getInt("listselected");
        } else {
        	menuList = (List<TwitterList>)getIntent().getExtras().getSerializable("items");
        	title = getIntent().getExtras().getString("title");        	
            preset = getIntent().getExtras().getString("preset");
        }  
        
        // set view layout
        setContentView(R.layout.radio_menu);
        
        // Get the RadioGroup view for handling individual selection events
        mRadioGroup = (RadioGroup)findViewById(R.id.menu);
        
        // add menuItems
        RadioButton rd;
        LinearLayout.LayoutParams lp;
        for(int i = 0; i < menuList.size(); i++) {
        	// A final copy per iteration, so each long-press listener opens its own list's details
        	// rather than reading the loop variable.
        	final int index = i;
        	
        	rd = new RadioButton(this);
        	rd.setText(menuList.get(i).getName());
    		rd.setTextColor(getResources().getColor(R.color.white));
    		rd.setPadding(50, 0, 0, 0);
    		// Ids equal positions 0..size-1, which lets check(i) and getCheckedRadioButtonId map
    		// directly to menuList entries.
    		rd.setId(i);
    		rd.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(getBaseContext(), ShowListInfo.class);

					intent.putExtra("listname", menuList.get(index).getName());
					intent.putExtra("description", menuList.get(index).getDescription());
					intent.putExtra("fullname", menuList.get(index).getFull_name());
					intent.putExtra("mode", menuList.get(index).getMode());
					intent.putExtra("subscribercount", menuList.get(index).getSubscriber_count());
					intent.putExtra("username", menuList.get(index).getOwner_name());
					intent.putExtra("membercount", menuList.get(index).getMember_count());
			    	
		            startActivityForResult(intent, SHOW_DETAILS);
					
					// Returning false reports the long press as not consumed by this listener.
					return false;
				}
			});
    		
    		lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
    		mRadioGroup.addView(rd, i, lp);
        }
        
        // check the list matching the preset
        int idToCheck = 0; // first entry is the default when no preset matches
        // There is no break, so the last match wins: a preset "a" with list ids "A" at 0 and "a"
        // at 2 checks button 2.
        if(preset != null) {
        	for(int i = 0; i < menuList.size(); i++) {
        		if(preset.equalsIgnoreCase(menuList.get(i).getId()) == true) {
        			idToCheck = i;
        		}
        	}
        }
        mRadioGroup.check(idToCheck);
        
        // Set Title
		setTitle(getBaseContext().getResources().getString(R.string.app_name));
        		 
        // Set title for the dialog
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        titleTextView.setText(title);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(event.getKeyCode()) {
			case 4:{
				Intent intent = new Intent();
				// the result code is the id of the checked radio button
				setResult(mRadioGroup.getCheckedRadioButtonId(), intent);
				
				// The toast is shown before finish(), so it stays visible after this screen
				// closes.
				String OK = getResources().getString(R.string.saving_settings);
				Toast toast = Toast.makeText(getBaseContext(), OK, Toast.LENGTH_LONG);
				toast.show();
				
				finish();
				break;
			}
		}

		// Keys other than Back go straight to the superclass handler; Back also reaches it after
		// finish().
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		// The cast requires menuList to be a Serializable List, as the one read from the extras
		// is; a failure is logged and later entries are not written.
		try {					
			outBundle.putSerializable("items", (Serializable) menuList);
			outBundle.putSerializable("subscribedlists", subscribedLists);
			outBundle.putString("title", title);
			outBundle.putInt("listselected", selectedList);
			outBundle.putString("preset", preset);
		} catch (Exception e){ log.severe("57 " + e.getMessage()); }	
	}
}
