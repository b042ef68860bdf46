/*
 * A screen where the user types a short status and sends it through the bound AlrozoService. The
 * service is bound in onStart and unbound in onStop, and mConnection keeps mService in step with
 * that binding. The OK button and the Enter key both hand the text to updateStatusInHandler, which
 * sends it on a new thread, and the field is cleared at once. The draft text survives recreation
 * under the "statustext" key. The Alrozo button opens the full Alrozo screen and closes this one.
 */
package com.alrozo.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.alrozo.android.listener.EditTextKeyListener;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.AlrozoService;
import com.alrozo.android.twitter.IAlrozoService;
import com.alrozo.android.twitter.R;
import com.alrozo.android.view.MyEditText;

public class EditStatus extends Activity {

	private MyEditText mStatusText;
	private Button mOkButton;
	private ImageButton mAlrozoButton;

	private final AlrozoLogger log = AlrozoLogger.getLogger();

	public static final String PREFS_NAME = "AlrozoPreferences";

	/**
	 * Set and cleared only by mConnection, so it stays null until the bind started in onStart
	 * completes; a send made before then is dropped silently by the null check in
	 * updateStatusInHandler.
	 */
	private IAlrozoService mService = null;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// asInterface turns the raw binder into a callable IAlrozoService, whether the service
			// runs in this process or another.
			mService = IAlrozoService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView adds content, or Android
		// throws at runtime.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.edit_status_activity);

		mStatusText = (MyEditText) findViewById(R.id.status);
		// Enter in the field takes the same path as the OK button, through MyTextKeyListener
		// below.
		mStatusText.setListener(new MyTextKeyListener());
		mOkButton = (Button) findViewById(R.id.ok);
		mAlrozoButton = (ImageButton) findViewById(R.id.alrozo);

		// Only non-null after recreation, such as a rotation; it restores the draft stored by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mStatusText.setText(savedInstanceState.getString("statustext"));
		}

		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The text is copied into a String before the field is cleared, so clearing it on
				// the next line doesn't change what the thread sends.
				updateStatusInHandler(mStatusText.getText().toString());
				mStatusText.setText("");
			}
		});

		mAlrozoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startFullAlrozo();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unbindService in onStop. BIND_AUTO_CREATE creates the service if it isn't
		// already running.
		bindService(new Intent(getBaseContext(), AlrozoService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(mConnection);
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
			outState.putString("statustext", mStatusText.getText().toString());
		} catch (Exception e) {
			// A failure here only loses the draft on recreation; it is logged and the save goes
			// on.
			log.severe("88" + e.getMessage());
		}
	}

	public class MyTextKeyListener implements EditTextKeyListener {
		public void enterKeyPressed() {
			updateStatusInHandler(mStatusText.getText().toString());
			mStatusText.setText("");
		}

		public void otherKeyPressed() {
		};
	}

	/**
	 * Both the OK button and the Enter key come here. Empty text starts no thread. The status goes
	 * to the server through AlrozoService, with the hash tag setting, as Alrozo sends it.
	 */
	private void updateStatusInHandler(final String status) {
		if (!"".equals(status)) {
			Thread t = new Thread() {
				@Override
				public void run() {
					// Example: status "hello" and hashtag "#news" give "hello #news". With no
					// stored hashtag, "hello " is trimmed back to "hello".
					String hashTag = getSharedPreferences(PREFS_NAME, 0).getString("hashtag", "");
					try {
						// mService is read on this worker thread while the connection callbacks
						// write it on the main thread. If the service is disconnected, nothing is
						// sent and nothing is logged.
						if (mService != null)
							mService.updateStatus((status + " " + hashTag).trim());
					} catch (RemoteException e) {
						log.severe("1301 " + e.getMessage());
					}
				}
			};
			t.start();
		}
	}

	private void startFullAlrozo() {
		Intent intent = new Intent(this, Alrozo.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from Alrozo doesn't return
		// here.
		finish();
	}

}
