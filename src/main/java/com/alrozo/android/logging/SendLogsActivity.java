/*
 * Asks the user whether to send logs. On OK it builds a plain-text report of device details
 * followed by the current logcat output. It then offers that report through an ACTION_SEND chooser
 * addressed to the developer_email resource and closes itself. The logcat read finishes before the
 * intent is built, so the body holds the whole dump.
 */
package com.alrozo.android.logging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrozo.android.twitter.R;

import java.io.IOException;

public class SendLogsActivity extends Activity {
	
	private static final AlrozoLogger log = AlrozoLogger.getLogger();
	
	private TextView mPrompt;
	private Button mOkButton;

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_activity);
        
        mPrompt = (TextView)findViewById(R.id.dialog_text);
		mOkButton = (Button)findViewById(R.id.ok);
		
		mPrompt.setText(getResources().getString(R.string.send_logs));
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendEmail();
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
	
	private void sendEmail() 
	{
		StringBuilder sb = new StringBuilder();
		
		// The header lists the incremental build and release, the display build id, the default
		// locale and the version_code resource, then a blank line before the log.
		sb = sb.append("Android version " + android.os.Build.VERSION.INCREMENTAL + " " + android.os.Build.VERSION.RELEASE);
		sb = sb.append("\n" + android.os.Build.DISPLAY);
		sb = sb.append("\nLocale " + java.util.Locale.getDefault());
		sb = sb.append("\nAlrozo version " + getResources().getInteger(R.integer.version_code) + "\n\n");
		
        java.io.BufferedReader bufferedReader = null;
        java.lang.Process p = null;
        try {
            java.util.ArrayList<String> commandLine = new java.util.ArrayList<String>();            
            commandLine.add("logcat");
            commandLine.add("-d");
            
            // "-d" makes logcat dump the current buffer and exit, so readLine reaches the end of
            // the stream instead of waiting for new entries.
            p = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            bufferedReader =
            	new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()), 2048);

            String line;
            while (null != (line = bufferedReader.readLine())) {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            Log.e("Alrozo/134", e.getMessage());
        } finally {
            // The reader is closed and the process destroyed whether or not reading succeeded.
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                Log.e("Alrozo/134", e.getMessage());
            }
            if (p != null)
                p.destroy();
        }
        
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        
        String address[] = { getResources().getString(R.string.developer_email) };
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address );
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Alrozo logging info" );
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		emailIntent.setType("text/plain");
		
		// The chooser lets the user pick a sending app; finish() runs right after, without waiting
		// for the send.
		startActivity(Intent.createChooser(emailIntent, "send logs using:"));
		
		finish();
	}

}
