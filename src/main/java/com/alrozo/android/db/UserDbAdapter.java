/*
 * Stores one serialized User per screen name in a SQLite table, keyed by the lower-cased name so
 * lookups ignore case. Callers check exists or fetchUser, then call createNewUser for a new name
 * or updateUser for a known one. The unique column makes a second insert of the same name fail. An
 * open method must be called first.
 */
package com.alrozo.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrozo.android.data.User;

/**
 * Keeps the users Alrozo has seen, with the language set for each, by lower-cased screen name.
 */
public class UserDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String USER_SCREEN_NAME = "userScreenName";
	public static final String DATA = "data";

	private static final String TAG = "UserDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_TABLE = "users";
	private static final String DATABASE_NAME = "users.db";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE
			+ " (" + KEY_ROWID + " integer primary key autoincrement, "
			+ USER_SCREEN_NAME + " text unique not null, " + DATA + " blob not null);";

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	public UserDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public UserDbAdapter openForRead() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	public UserDbAdapter openForWrite() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
	}

	public void initDB() {
		mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		mDb.execSQL(DATABASE_CREATE);
	}

	public boolean exists(String screenName) {
		return fetchUser(screenName) != null;
	}

	/**
	 * The stored user, or null when there is none of that name.
	 */
	public User fetchUser(String screenName) {
		if (screenName == null)
			return null;
		// The name is lower-cased here and in values, so "Bob" and "bob" find the same row.
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { DATA },
				USER_SCREEN_NAME + "=?", new String[] { screenName.toLowerCase() },
				null, null, null);
		User user = null;
		if (cursor.moveToFirst()) {
			Object o = StatusDbAdapter.fromBytes(cursor.getBlob(0));
			// A blob that does not deserialize to a User yields null, just like a missing row.
			if (o instanceof User)
				user = (User) o;
		}
		cursor.close();
		return user;
	}

	public long createNewUser(User user) {
		// Returns -1 if the lower-cased name is already stored, since the unique constraint
		// rejects the row.
		return mDb.insert(DATABASE_TABLE, null, values(user));
	}

	public boolean updateUser(User user) {
		// Returns false when no stored row has that name. The whole blob is replaced, so the user
		// passed in must carry every field to keep, such as language.
		return mDb.update(DATABASE_TABLE, values(user), USER_SCREEN_NAME + "=?",
				new String[] { user.getScreenName().toLowerCase() }) > 0;
	}

	private ContentValues values(User user) {
		ContentValues args = new ContentValues();
		// A user without a screen name throws NullPointerException here.
		args.put(USER_SCREEN_NAME, user.getScreenName().toLowerCase());
		args.put(DATA, StatusDbAdapter.toBytes(user));
		return args;
	}
}
