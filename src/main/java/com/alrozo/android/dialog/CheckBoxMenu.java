/*
 * Shows a list of strings, each with a checkbox, and returns the ones the user ticked. The items,
 * the items ticked at start and a title come from the launch extras "items", "selecteditems" and
 * "title", or from saved state after recreation. mSelectedItemsMap is the shared selection:
 * onCreate seeds it, each row's checkbox listener adds or removes its item, and
 * onSaveInstanceState and returnResult read its keys. Pressing back sends the selection under
 * "selecteditems" with result code 13 and finishes.
 */
package com.alrozo.android.dialog;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CheckBoxMenu extends ListActivity {

	private List<String> menuItems;
	private final List<String> menuList = new ArrayList<String>();
	private final List<String> helpList = new ArrayList<String>();
	/**
	 * Used as a set: key and value are the same item string, so an item ticked twice is stored
	 * once.
	 */
	HashMap<String, String> mSelectedItemsMap = new HashMap<String, String>();

	private String mTitle;

	final AlrozoLogger log = AlrozoLogger.getLogger();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] selectedItems = null;
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString("title");
			menuItems = Arrays.asList(savedInstanceState
					.getStringArray("items"));
			selectedItems = savedInstanceState.getStringArray("selecteditems");
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("items")) {
					menuItems = Arrays.asList((String[]) extras.get("items"));
				}
				if (extras.containsKey("selecteditems")) {
					selectedItems = (String[]) extras.get("selecteditems");
				}
				if (extras.containsKey("title")) {
					mTitle = (String) extras.get("title");
				}
			}
		}
		if(selectedItems != null) {
			for(String item: selectedItems) {
				mSelectedItemsMap.put(item, item);
			}
		}
		
		setContentView(R.layout.checkbox_menu);

		TextView mTitleView = (TextView)findViewById(R.id.title);
		
		mTitleView.setText(mTitle);
		// Example: items Foo, foo, Bar leave menuList as Foo, Bar and helpList as foo, bar.
		if (menuItems != null && menuItems.size() > 0) {
			for (String item : menuItems) {
				if (!helpList.contains(item.toLowerCase())) {
					// assure uniqueness and a record of first occurrence
					helpList.add(item.toLowerCase());
					menuList.add(item);

				}
			}
		}
		setListAdapter(new CheckBoxMenuAdapter(getApplicationContext()));

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// If menuItems is null the first put throws; the catch logs it, and the selection and
			// title are then not saved.
			outState.putStringArray("items", menuItems
					.toArray(new String[menuItems.size()]));
			outState.putStringArray("selecteditems", mSelectedItemsMap.keySet()
					.toArray(new String[mSelectedItemsMap.size()]));
			outState.putString("title", mTitle);
		} catch (final Exception e) {
			log.severe("97 " + e.getMessage());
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

	private class CheckBoxMenuAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final Context mContext;

		public CheckBoxMenuAdapter(final Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null item list shows as an empty list instead of failing.
			if (menuItems == null)
				return 0;
			return menuItems.size();
		}

		@Override
		public Object getItem(final int position) {

			return menuItems.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// Rows are recycled, so convertView may still be bound to another position, and every
			// part of the row is set again below.
			View v = convertView;
			if (convertView == null)
				v = mInflater.inflate(R.layout.checkbox_menu_row, parent,
						false);

			if (menuItems == null) {
				v.setTag(this);
			} else {
				final CheckBox checkBox = (CheckBox) v
						.findViewById(R.id.checkbox);
				final int i = position;
				// The new listener is attached before setChecked, so the state change below never
				// fires a recycled row's old listener tied to another position. It only re-adds or
				// removes an entry the map already has or lacks.
				checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									final CompoundButton buttonView,
									final boolean isChecked) {
								if (isChecked) {
									mSelectedItemsMap.put(menuItems.get(i),
											menuItems.get(i));
								} else {
									mSelectedItemsMap.remove(menuItems.get(i));
								}
							}
						});

				final TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(menuItems.get(i));

				if (mSelectedItemsMap.containsKey(menuItems.get(i))) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				v.setTag(null);
			}
			return v;
		}
	}

	private void returnResult(int returnValue) {
		// The returned order follows the HashMap key set, not the order of the list.
		final Intent intent = new Intent(this, UISettings.class);
		intent.putExtra("selecteditems", mSelectedItemsMap.keySet()
				.toArray(new String[mSelectedItemsMap.size()]));
		setResult(returnValue, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The switch reads the event's own key code, not the keyCode argument. Back finishes with
		// the selection; every other key goes straight to the default handling.
		int eventAction = event.getKeyCode();

		switch (eventAction) {

		case android.view.KeyEvent.KEYCODE_BACK:
			returnResult(13);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
