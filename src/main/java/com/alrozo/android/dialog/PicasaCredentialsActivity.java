/*
 * Asks for a Google email and password and stores them in the LoginActivity preferences. The
 * initial user name comes from saved state or the "picasauserid" preference. The submit button
 * always returns result 13, saving both values under "picasauserid" and "picasapassword" and
 * adding them to the result intent. Back returns 7 and saves nothing.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.photo.SettingsPhotoActivity;
import com.alrozo.android.twitter.R;

public class PicasaCredentialsActivity extends Activity {

    final AlrozoLogger log = AlrozoLogger.getLogger();

    private String mUserName;

    private EditText mMyUserName;
    private EditText mPassword;

    private Button mDialogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
            mUserName = savedInstanceState.getString("username");
        } else {
        	// Defaults to "", so on first use the length check below leaves the field empty.
        	mUserName = getPrefs().getString("picasauserid", "");
        }

        setContentView(R.layout.picasa_login_activity);

        mDialogButton = (Button) this.findViewById(R.id.login_submit);
        mMyUserName = (EditText) this.findViewById(R.id.login_user_name);
        mPassword = (EditText) this.findViewById(R.id.login_password);
        TextView userString = (TextView) findViewById(R.id.login_user_name_string);
        userString.setText("Google email:");
        
        if (mUserName != null && mUserName.length() > 0) {
            mMyUserName.setText(mUserName);
            mPassword.setSelected(true);
        }

        mDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike LoginActivity, empty fields are not rejected; an empty name or password
                // is saved as it is.
                returnResult(mMyUserName.getText().toString(), mPassword.getText().toString(), 13);
            }
        });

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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putString("username", mUserName);
        } catch (Exception e) {
            log.severe(e.getMessage());
        }
    }
    /**
     * Only code 13 writes preferences and extras. For any other code the intent has no extras, but
     * the code is still passed through as the result.
     */
    private void returnResult(String userName, String password, int resultCode) {
        Intent i = new Intent(PicasaCredentialsActivity.this, SettingsPhotoActivity.class);
        if (resultCode == 13) {
        	SharedPreferences prefs = getPrefs();
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("picasauserid", userName);
    		editor.putString("picasapassword", password);
    		editor.commit();
    		i.putExtra("picasauserid", userName);
    		i.putExtra("picasapassword", password);

        }
		setResult(resultCode, i);
        finish();
    }
    
	private SharedPreferences getPrefs() {
    	return getSharedPreferences(LoginActivity.PREFS_NAME, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Switches on the keyCode parameter. Back returns 7 and then gets default handling; every
        // other key returns false without calling super.
        switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:
        		returnResult(null, null, 7);
        		return super.onKeyDown(keyCode, event);
            default:
        		return false;
    	} 
    }
}
