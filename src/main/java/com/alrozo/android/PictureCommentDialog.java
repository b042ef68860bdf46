/*
 * A screen where the user edits a picture's title and description. Both fields are filled from the
 * launching intent on first start, or from saved state after recreation. OK sends both texts back
 * to the caller as a result and closes the screen. The tags line shows the stored "hashtag" value
 * at start, and onActivityResult refreshes the tags or channel views when other screens return.
 * The geolocation choice is written to shared preferences both on pause and when returning.
 */
package com.alrozo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

public class PictureCommentDialog extends Activity {

	private EditText mMediaDescription;
	private EditText mMediaTitle;
	private String mMediaDescriptionText;
	private String mMediaTitleText;
	private CheckBox mGeoCheckBox;
	 private Button mOkButton;
	 private TextView channelTextView;
	 private TextView allTagsView;


		
	 final AlrozoLogger log = AlrozoLogger.getLogger();

	/**
	 * Request code 5 reloads the tags line from "selected_tags". Request code 1 shows the stored
	 * "channelname", but only when one has been saved.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String name = null;
		switch (requestCode) {
		case 5:
			allTagsView.setText(getSharedPreferences("AlrozoPreferences",0).getString("selected_tags",""));
			break;
		case 1:
			name = getSharedPreferences("AlrozoPreferences", 0).getString("channelname",null);
			if (name!=null) {
				channelTextView.setText(name);
			}
			break;
		}
	}

	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
		// icicle is non-null only on recreation. Saved text then wins over the intent extras, so
		// the user's edits survive a rotation.
		if (icicle != null) {
			mMediaDescriptionText = icicle.getString("mediadescription");
			mMediaTitleText = icicle.getString("mediatitle");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mMediaDescriptionText = (String) extras.get("picturecomment_text");
				mMediaTitleText = (String) extras.get("picturetitle_text");
			}
		}

		setContentView(R.layout.picture_comment_activity );
		mMediaDescription = (EditText) findViewById(R.id.picture_comment);
		mMediaTitle = (EditText) findViewById(R.id.picture_title);
		allTagsView = (TextView) findViewById(R.id.all_tags);
		// At start the tags line shows "hashtag". Only after a return with request code 5 does it
		// switch to "selected_tags".
		allTagsView.setText(getSharedPreferences("AlrozoPreferences",0).getString("hashtag",""));
		mOkButton = (Button) findViewById(R.id.ok);

				// Only non-empty values are put into the fields, so an absent or empty extra
				// leaves the layout's own content in place.
				if (mMediaDescriptionText != null && mMediaDescriptionText.length()>0) {
					mMediaDescription.setText(mMediaDescriptionText);
				}
				if (mMediaTitleText != null && mMediaTitleText.length()>0) {
					mMediaTitle.setText(mMediaTitleText);
				}
				mOkButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						returnResult(true);
					}
				});
		
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		
		// remember whether the geolocation should be included
    	SharedPreferences settings = getSharedPreferences("AlrozoPreferences",0);
		SharedPreferences.Editor editor = settings.edit();
		if (mGeoCheckBox != null) {
			editor.putBoolean("includegeolocation", mGeoCheckBox.isChecked() );
		}
		// commit writes to storage synchronously, so the value is stored before the screen
		// finishes pausing.
		editor.commit();
		
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("mediatitle", mMediaTitle.getText().toString());
			outState.putString("mediadescription", mMediaDescription.getText().toString());
		} catch (Exception e) {
			log.severe( e.getMessage());
		}
	}
	
	/**
	 * The shown code calls this only from the OK button, with true. The caller tells the two
	 * outcomes apart by result code 13 or 7 and reads "mediadescription" and "mediatitle" from the
	 * returned intent.
	 */
	private void returnResult(final boolean isOk) {
    	SharedPreferences settings = getSharedPreferences("AlrozoPreferences",0);
		SharedPreferences.Editor editor = settings.edit();
		if (mGeoCheckBox != null) {
			editor.putBoolean("includegeolocation", mGeoCheckBox.isChecked());
		}
		editor.commit();
		Intent result = new Intent( );
		if (isOk) {
			result.putExtra("mediadescription", mMediaDescription.getText().toString());
			result.putExtra("mediatitle", mMediaTitle.getText().toString());
			setResult(13, result);
		}
		else {
			setResult(7, result);
		}
		// finish hands the result set above back to the caller's onActivityResult.
		finish();
	}
	
}
