/*
 * Displays a message with clickable web links and an OK button, and returns a result code to the
 * caller. The text comes from saved state or the "messagetext" extra. When there is no message and
 * the "notificationtext" extra is "continue", it cancels all notifications and finishes. OK
 * returns 13 and Back returns 7, each with an empty intent. Resuming cancels notification id 0.
 */
package com.alrozo.android.dialog;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

public class MessageActivity extends Activity {

    private TextView mMessage;
    private Button mOkButton;
    private String mMessageText;

    final AlrozoLogger log = AlrozoLogger.getLogger();

	 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (savedInstanceState != null) {
        	mMessageText = savedInstanceState.getString("messagetext");
        } else{
        	if (extras != null) {
        		mMessageText = (String) extras.get("messagetext");
        	}
        }
        String notficationText = null;
        if (extras != null) {
        	notficationText = extras.getString("notificationtext");
        }
        // finish() does not end onCreate, so the layout below is still set up with a null message
        // before the activity closes.
        if (mMessageText == null && "continue".equals(notficationText)){
        	// A notification was raised, so cancel it and finish the activity
           	NotificationManager	notfMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        	notfMgr.cancelAll();
        	finish();
        	
        }
        setContentView(R.layout.message_activity);

        mMessage = (TextView) findViewById(R.id.message);
        mOkButton = (Button) findViewById(R.id.ok);
        mMessage.setText(mMessageText);
        // Runs after setText because it scans the current text and turns web URLs into clickable
        // links.
        Linkify.addLinks(mMessage, Linkify.WEB_URLS);
        
        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	returnResult(13);
        	}
        });

    }

    /**
     * Results from activities started here are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }



	@Override
	protected void onResume() {
		// cancel the notification in case it was clicked or we got switched to
		NotificationManager	notfMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Only notification id 0 is cancelled here, unlike the cancelAll in onCreate.
		notfMgr.cancel(0);
		super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        try{
        	// The text is kept so a recreated activity shows it without reading the extras again.
        	outState.putString("messagetext", mMessageText);
        } catch (Exception e) {
            log.severe("104 " + e.getMessage());
        }

	}

    private void returnResult(int resultCode) {
        Intent i = new Intent();
        setResult(resultCode, i); // call onActivityResult in the caller
        finish();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	            returnResult(7);
	            break;
	       default:
    	} 
    	  return super.onKeyDown(keyCode, event);
    }




}
