/*
 * Shows a titled list of strings handed in by the caller and returns the tapped string as an
 * activity result. onCreate reads "title" and "items" from the saved state when there is one,
 * otherwise from the launching intent's extras, then binds the items to the list through an
 * ArrayAdapter. A tap returns the item text under "itemselected" with the row position as the
 * result code. Back returns RESULT_OK with no item. The title and items are written back to the
 * saved state, so a recreated activity rebuilds the same list.
 */
package com.alrozo.android.dialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;

/**
 * A simple list activity
 *
 */
public class ListMenu extends ListActivity {

    private String mTitle;
    private ArrayList<String> menuList = null;
    final AlrozoLogger log = AlrozoLogger.getLogger();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView runs below, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            menuList = (ArrayList<String>) savedInstanceState.getSerializable("items");
        } else {
            // On first launch the intent must carry extras with both keys, since getExtras()
            // returns null for an intent without extras.
            mTitle = (String) getIntent().getExtras().get("title");
            menuList = (ArrayList<String>) getIntent().getExtras().getSerializable("items");
        }

        setContentView(R.layout.menu);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(mTitle);

        // ArrayAdapter is used to map each item in the menuList array to the
        // textView in simple_list_item
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, R.layout.menu_row, 0, menuList);

        this.setListAdapter(arrayAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        setProgressBarIndeterminateVisibility(true);

        Intent intent = new Intent(this, Alrozo.class);
        intent.putExtra("itemselected", menuList.get(position));
        // The row position becomes the result code: tapping the third row returns 2. Row 0 returns
        // 0, the same value as RESULT_CANCELED, so the caller can only tell them apart by the
        // "itemselected" extra.
        setResult(position, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putSerializable("items", menuList);
            outState.putString("title", mTitle);
        } catch (Exception e) {
            log.severe("57 " + e.getMessage());
        }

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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back sets RESULT_OK with an intent that has no item and finishes. Every key, Back
    	// included, returns false without calling super.
    	switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	            Intent intent = new Intent(this, Alrozo.class);
	            setResult(RESULT_OK, intent);
	            finish();
	            return false;
	            
	       default:
	    	   return false;
    	} 
    }
}
