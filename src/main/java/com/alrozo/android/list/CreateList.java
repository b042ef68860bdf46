/*
 * Shows a form for a new list's name and public flag and returns them to the caller through
 * setResult; the name is trimmed, and only a non-empty one closes the screen.
 */
package com.alrozo.android.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alrozo.android.Alrozo;
import com.alrozo.android.twitter.R;

/**
 * Asks for the name of a new list and whether it is public; OK returns them under "listname" and
 * "public" with result code 13. An empty name returns nothing.
 */
public class CreateList extends Activity {

	private EditText mListName;
	private CheckBox mPublic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_list);
		setTitle(R.string.create_list_title);

		mListName = (EditText) findViewById(R.id.list_name);
		mPublic = (CheckBox) findViewById(R.id.checkbox);
		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String listName = mListName.getText().toString().trim();
				// An empty or all-blank name does nothing, leaving the screen open with no result
				// set.
				if (listName.length() > 0) {
					Intent intent = new Intent(CreateList.this, Alrozo.class);
					intent.putExtra("listname", listName);
					intent.putExtra("public", mPublic.isChecked());
					setResult(13, intent);
					finish();
				}
			}
		});
	}
}
