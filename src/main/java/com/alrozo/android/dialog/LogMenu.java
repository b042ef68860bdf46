/*
 * Lets the user pick one of three log levels from radio buttons and applies the choice when Back
 * is pressed. onCreate adds one radio button per localized label, using the list index as the view
 * id. It then checks the button whose label matches the stored "loglevel" preference. On Back, the
 * checked id maps to a java.util.logging Level (0 SEVERE, 1 OFF, 2 FINE). That level is set on the
 * shared logger and the label text is saved to preferences before the activity finishes. The
 * options menu offers one item that opens SendLogsActivity.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alrozo.android.logging.SendLogsActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class LogMenu extends Activity {
	
    /**
     * The order of these labels fixes the radio ids 0 to 2, which onKeyDown's switch depends on.
     */
    private final List<String> menuList = new ArrayList<String>();
    private String title;
    private RadioGroup mRadioGroup;

    private static final AlrozoLogger log = AlrozoLogger.getLogger();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuList.add(getResources().getString(R.string.errors));
        menuList.add(getResources().getString(R.string.none));
        menuList.add(getResources().getString(R.string.debug));

        this.title = getResources().getString(R.string.select_logging_level);
        
        SharedPreferences settings = getSharedPreferences(LoginActivity.PREFS_NAME, 0);
        // With nothing stored, the errors label is used, so the first launch checks index 0.
        String currentLevel = settings.getString("loglevel", getResources().getString(R.string.errors));

        setContentView(R.layout.radio_menu);        
        mRadioGroup = (RadioGroup) findViewById(R.id.menu);

        for(int i = 0; i < menuList.size(); i++){
        	RadioButton newRadioButton = new RadioButton(this);            
            newRadioButton.setText(menuList.get(i));
            newRadioButton.setPadding(50, 0, 0, 0);
          	// Each id equals its list index (errors 0, none 1, debug 2).
          	newRadioButton.setId(i);
        	LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
        			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
           	mRadioGroup.addView(newRadioButton,i,layoutParams);
        }
        // If the stored text matches none of the labels, case-insensitively, index 0 (errors)
        // stays checked.
        int idToCheck = 0;
        if (currentLevel != null) {
            for(int i = 0; i < menuList.size(); i++){
            	if (currentLevel.equalsIgnoreCase(menuList.get(i))) {
            		idToCheck = i;
            	}
            }
        }
        mRadioGroup.check(idToCheck);
  
        setTitle(getBaseContext().getResources().getString(R.string.app_name));

        TextView titleView = (TextView) findViewById(R.id.title_text);  
        titleView.setText(title);


    }
    

    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        String textSelected = null;
		// These defaults apply when no button is checked (id -1). In that case the level stays
		// SEVERE and null is written for "loglevel", which removes the key.
		Level level = Level.SEVERE;
        switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	    		int i = mRadioGroup.getCheckedRadioButtonId();
	    		switch (i){
	    		case 2:
	    			textSelected = getResources().getString(R.string.debug);
	    			level = Level.FINE;
	    			break;
	    		case 1:
	    			textSelected = getResources().getString(R.string.none);
	    			level = Level.OFF;
	    			break;
	    		case 0:
	    			textSelected = getResources().getString(R.string.errors);
	    			level = Level.SEVERE; 
	    			break;
				default:
					break;
	    		}

		        // The level takes effect on the shared logger at once, before the preference is
		        // saved.
		        log.setLevel(level);

			    SharedPreferences settings = getSharedPreferences(LoginActivity.PREFS_NAME, 0);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("loglevel", textSelected);
			    editor.commit();
	
	    		

		        Toast.makeText(this, "saving settings...", Toast.LENGTH_SHORT).show();

		        this.finish();

		        break;
	       default:
    	} 
    	  // Every key, Back included, is also passed to the default handling.
    	  return super.onKeyDown(keyCode, event);
    }

    private void sendLogs(){
    	Intent intent = new Intent(this, SendLogsActivity.class);
    	startActivity(intent);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		
		// Item id 0 is what onMenuItemSelected matches to open the log sender.
		menu.add(0,0,0, R.string.send_logs);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		
		switch(id){
		case 0:
			sendLogs();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}
}
