/*
 * Collects a user name and password and returns them to the Alrozo activity, with a checkbox
 * choosing Laconica instead of Twitter. The initial user name, window-title prompt and Laconica
 * flag come from saved state or the launching intent. Submitting with both fields non-empty
 * returns result 8 with "username", "password" and the checkbox state. Back returns 7 with no
 * data. Toggling the checkbox relabels the name field and saves "uselaconica" at once. Tapping the
 * server name opens EditBoxActivity with request code 0, and a non-empty reply is shown and saved
 * as "servername". The soft keyboard is forced open on resume and hidden on pause.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alrozo.android.Alrozo;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

public class LoginActivity extends Activity {

    final AlrozoLogger log = AlrozoLogger.getLogger();

    private String myUserName;

    private EditText mMyUserName;
    private EditText mPassword;

    private Button mLoginButton;
    private TextView mLoginTextView;
    private String mPrompt;
    private TextView mLaconicaServerName;
    private boolean mUseLaconica;
    private CheckBox mUseLaconicaCheckBox;

    /**
     * The preferences file name that LogMenu, PicasaCredentialsActivity and SettingsMenu also
     * open.
     */
    public static final String PREFS_NAME = "AlrozoPreferences";


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = data.getExtras();

		switch (requestCode) {
		// Request code 0 is the server-name editor started from the server name's click listener.
		case 0:
			if (extras != null) {
				String newServerName = extras.getString("edit_text");
				// An empty or absent reply leaves both the view and the stored server name
				// unchanged.
				if (newServerName != null && newServerName.length() > 0) {
					mLaconicaServerName.setText(newServerName);
				    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString("servername", newServerName);
				    editor.commit();
				}
			}
			break;
		}
	}



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		if (savedInstanceState != null) {
            myUserName = savedInstanceState.getString("username");
            mPrompt = savedInstanceState.getString("prompt");
            mUseLaconica = savedInstanceState.getBoolean("uselaconica");
        } else {
            myUserName = (String) this.getIntent().getExtras().get("username");
            mPrompt = (String) this.getIntent().getExtras().get("prompt");
            // The cast unboxes the value, so on first launch the intent must include "uselaconica"
            // or this throws.
            mUseLaconica = (Boolean) this.getIntent().getExtras().get("uselaconica");
        }

        setContentView(R.layout.login_activity);

        mLoginButton = (Button) this.findViewById(R.id.login_submit);
        mMyUserName = (EditText) this.findViewById(R.id.login_user_name);
        mPassword = (EditText) this.findViewById(R.id.login_password);
        mUseLaconicaCheckBox = (CheckBox) findViewById(R.id.use_laconica);
        mLoginTextView = (TextView) findViewById(R.id.login_user_name_string);
        mLaconicaServerName = (TextView) findViewById(R.id.servername);

        
        if (mPrompt != null) {
         	setTitle(mPrompt);
        }
        
        // set the user name string
        if (mUseLaconica) { 
        	mLoginTextView.setText("User name:");
        	
           SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
     	    // Used when no server name has been saved yet.
     	    String serverText = settings.getString("servername", "identi.ca/api");
     	    mLaconicaServerName.setText(serverText);

        } else {
         	mLoginTextView.setText("Twitter user name:");
        }

        // Set before the listener is attached, so this initial state neither fires the listener
        // nor rewrites the preference.
        mUseLaconicaCheckBox.setChecked(mUseLaconica);

        if (myUserName != null && myUserName.length() > 0) {
            mMyUserName.setText(myUserName);
            mPassword.setSelected(true);
        }

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on clicks
                if (mMyUserName.getText().toString().length() > 0 && mPassword.getText().toString().length() > 0) {
                   // Result code 13 selects the credentials branch of returnResult. If either
                   // field is empty, the click does nothing.
                   returnResult(mMyUserName.getText().toString(), mPassword.getText().toString(), 13);
                }
            }
        });
        
        //Add listener for changing the twitter<->laconica checkbox
        mUseLaconicaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
		         	mLoginTextView.setText("User name:");
				} else {
		         	mLoginTextView.setText("Twitter user name:");
				}
			    // Saved immediately, whether or not the user later submits. The mUseLaconica field
			    // is not updated here; returnResult reads the checkbox itself.
			    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean("uselaconica", isChecked);
			    editor.commit();
				
			}
        });
        
        mLaconicaServerName.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {

        	   	Intent intent = new Intent(getBaseContext(), EditBoxActivity.class);
        	   	intent.putExtra("title", "Laconica server name");
        	   	intent.putExtra("edittext", mLaconicaServerName.getText().toString());
        	    // Request code 0 routes the reply to the matching case in onActivityResult.
        	    startActivityForResult(intent ,0) ;
        	}
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Force a keyboard
        InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which onPause does.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the user-name field's window token to close the keyboard forced open in onResume.
        imm.hideSoftInputFromWindow(mMyUserName.getWindowToken(), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saves the values onCreate started with, not what the user has typed since.
            outState.putString("username", myUserName);
            outState.putString("prompt", mPrompt);
            outState.putBoolean("uselaconica", mUseLaconica);
        } catch (Exception e) {
            log.severe("128 " + e.getMessage());
        }
    }

    /**
     * Code 13 returns result 8 with the credentials and checkbox state. Any other code returns 7
     * with an empty intent. Both finish the activity.
     */
    private void returnResult(String userName, String password, int resultCode) {
        Intent i = new Intent(LoginActivity.this, Alrozo.class);
        if (resultCode == 13) {
            i.putExtra("username", userName);
            i.putExtra("password", password);
            i.putExtra("uselaconica", mUseLaconicaCheckBox.isChecked());
            setResult(8, i);
            finish();
        } else {
            setResult(7, i);
            finish();
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	            // Code 7 yields result 7 with no credentials. Default key handling still runs
	            // afterwards.
	            returnResult(null, null, 7);
	            break;
	       default:
    	} 
    	  return super.onKeyDown(keyCode, event);
    }

}
