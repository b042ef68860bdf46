/*
 * Keeps the lists in two parallel arrays, lists (full TwitterList objects) and menuList (their
 * names), so one adapter position indexes both. A long press stores the list as "screenName/id" in
 * selectedList and asks MessageActivity for confirmation. When that request returns result code
 * 13, the stored key is appended to subscribedLists. All of this state is written to the
 * saved-instance bundle and read back from it, so it survives recreation, and Back hands
 * subscribedLists to the caller as the result.
 */
package com.alrozo.android.list;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.data.TwitterList;
import com.alrozo.android.dialog.MessageActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;

/**
 * Shows the lists passed in the "list" extra by name. A tap opens ShowListInfo, a long press asks
 * to subscribe, and Back returns the confirmed lists to Alrozo.
 */
public class FriendListsMenu extends ListActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on SUBSCRIBE, so
     * whatever SHOW_LIST returns is ignored.
     */
    private final static int SHOW_LIST = 1;
    private final static int SUBSCRIBE = 2;
    /**
     * Row labels for the adapter, one per entry of lists and in the same order.
     */
    private ArrayList<String> menuList = null;
       
    private ArrayList<TwitterList> lists;
    
    private String mTitle;
    /**
     * Keys confirmed during this session; add does not check for duplicates, so a list confirmed
     * twice appears twice. Being final, it is refilled with addAll on restore rather than
     * reassigned.
     */
    private final ArrayList<String> subscribedLists = new ArrayList<String>();
    /**
     * Set by a long press and read only when the confirmation returns; it is saved with the state
     * because the activity can be recreated while MessageActivity is in front.
     */
    private String selectedList = null;
    
    final AlrozoLogger log = AlrozoLogger.getLogger();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case SUBSCRIBE: 
			switch(resultCode) {
			// Only this result code from the confirmation adds the stored key; any other code
			// leaves subscribedLists as it was.
			case 13: {
				subscribedLists.add(selectedList);
				break;
			}
			}
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
        // A saved bundle takes precedence over the intent, so restored rows and confirmed keys are
        // reused instead of being rebuilt from the "list" extra.
        if(savedInstanceState != null) {
        	mTitle = savedInstanceState.getString("title");
        	menuList = (ArrayList<String>)savedInstanceState.getSerializable("items");
        	lists = (ArrayList<TwitterList>)savedInstanceState.getSerializable("list");        	
        	selectedList = savedInstanceState.getString("selectedlist");
        	subscribedLists.addAll(savedInstanceState.getStringArrayList("subscribedlists"));
        } else {
        	// On first creation the intent must carry "title" and a serializable "list"; rows are
        	// the list names in order, e.g. lists [A, B] give rows "A" and "B".
        	mTitle = (String)getIntent().getExtras().get("title");
        	lists = (ArrayList<TwitterList>)getIntent().getExtras().getSerializable("list");      
        	menuList = new ArrayList<String>();
        	for(TwitterList tl: lists) {
        		menuList.add(tl.getName());
        	}
        }
 
        setContentView(R.layout.menu);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(mTitle);
        
        // With a field id of 0, ArrayAdapter treats the root view of menu_row as the TextView that
        // shows each name.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.menu_row, 0, menuList);
        setListAdapter(arrayAdapter);
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				// The subscription key joins the owner's screen name and the list id, e.g. screen
				// name "owner" and id "7" give "owner/7".
				selectedList = lists.get(position).getUser().getScreenName() + "/" + lists.get(position).getId();
				
				Intent messageintent = new Intent(getBaseContext(), MessageActivity.class);
                messageintent.putExtra("messagetext", getResources().getString(R.string.subscribe_to_list)  + " " + menuList.get(position) + "?");
                startActivityForResult(messageintent, SUBSCRIBE);    
				
				// Returning true consumes the long press, so the same touch does not also trigger
				// onListItemClick.
				return true;
			}
		});
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        
    	// Copies the tapped list's fields into extras for ShowListInfo; "username" is the owner's
    	// display name, not the screen name used in the subscription key.
    	Intent intent = new Intent(getBaseContext(), ShowListInfo.class);
    	intent.putExtra("listname", lists.get(position).getName());
    	intent.putExtra("description", lists.get(position).getDescription());
    	intent.putExtra("fullname", lists.get(position).getFull_name());
    	intent.putExtra("mode", lists.get(position).getMode());
    	intent.putExtra("subscribercount", lists.get(position).getSubscriber_count());
    	intent.putExtra("username", lists.get(position).getUser().getName());
    	intent.putExtra("membercount", lists.get(position).getMember_count());
    	
        this.startActivityForResult(intent, SHOW_LIST);		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		// A failing put is logged rather than rethrown, so the entries written before it stay in
		// the bundle.
		try {
			outBundle.putSerializable("items", menuList);
			outBundle.putString("title", mTitle);
			outBundle.putSerializable("list", lists);
			outBundle.putString("selectedlist", selectedList);
			outBundle.putStringArrayList("subscribedlists", subscribedLists);
		} catch (Exception e) { log.severe("57 " + e.getMessage()); }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Key code 4 is Back: the confirmed keys go back under "subscribedlists" with result code
		// 0 and the activity finishes. Every key path returns false, so this method never reports
		// a key as handled.
		switch(event.getKeyCode()) {
		case 4:
			if(subscribedLists != null) {
				Intent intent = new Intent(getBaseContext(), Alrozo.class);
				intent.putExtra("subscribedlists", subscribedLists);
				setResult(0, intent);
				finish();
			}
			break;
		}
	
		return false;
	}

}
