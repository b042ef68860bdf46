/*
 * Stores media upload jobs in one SQLite table and lets the upload code move each job through its
 * states. A caller inserts a row with createNew, an uploader takes the oldest matching row with
 * fetchOne, marks it with update, and marks it again with the URL once posted. open must run
 * before any other call, since every method uses the database it opens, and close releases it;
 * each open builds a fresh helper.
 */
package com.alrozo.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrozo.android.Static.Static;
import com.alrozo.android.data.MediaInfo;

/**
 * The pictures to post and posted, one row each, with the service they go to and their state:
 * Static.NOT_POSTED, POSTING or POSTED (any other number is a state of the screen that stored it).
 */
public class PostMediaDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String SERVICE = "service";
	public static final String FILE_NAME = "filename";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String ALBUM_ID = "albumid";
	public static final String TAGS = "tags";
	public static final String INCLUDE_GEO = "includegeo";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DATE = "date";
	public static final String URL = "url";
	public static final String STATUS = "status";
	public static final String DATE_MODIFIED = "datemodified";

	private static final String TAG = "PostMediaDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_TABLE = "media";
	private static final String DATABASE_NAME = "media.db";
	/**
	 * Raising this makes onUpgrade drop the table, losing every stored job.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE
			+ " (" + KEY_ROWID + " integer primary key autoincrement, " + SERVICE
			+ " text not null, " + FILE_NAME + " text not null, " + TITLE + " text, "
			+ DESCRIPTION + " text, " + ALBUM_ID + " text, " + TAGS + " text, "
			+ INCLUDE_GEO + " integer, " + LATITUDE + " real, " + LONGITUDE + " real, "
			+ DATE + " text, " + URL + " text, " + STATUS + " integer, "
			+ DATE_MODIFIED + " integer);";

	/**
	 * Order matters: fetchFirst reads columns by position in this array, so adding or moving a
	 * name means changing its indexes too.
	 */
	private static final String[] COLUMNS = { KEY_ROWID, SERVICE, FILE_NAME, TITLE,
			DESCRIPTION, ALBUM_ID, TAGS, INCLUDE_GEO, LATITUDE, LONGITUDE, DATE, URL,
			STATUS, DATE_MODIFIED };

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

	public PostMediaDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public PostMediaDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Only the database is closed; any further call needs another open first.
		mDb.close();
	}

	/**
	 * Drops and recreates the table, discarding every row.
	 */
	public void reset() {
		mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		mDb.execSQL(DATABASE_CREATE);
	}

	public long createNew(String service, String fileName, String title,
			String description, String albumId, String tags, boolean includeGeo,
			double latitude, double longitude, String date, String url, int status) {
		ContentValues args = new ContentValues();
		args.put(SERVICE, service);
		args.put(FILE_NAME, fileName);
		args.put(TITLE, title);
		args.put(DESCRIPTION, description);
		args.put(ALBUM_ID, albumId);
		args.put(TAGS, tags);
		// Stored as 1 or 0; fetchFirst reads back true only for 1.
		args.put(INCLUDE_GEO, includeGeo ? 1 : 0);
		args.put(LATITUDE, latitude);
		args.put(LONGITUDE, longitude);
		args.put(DATE, date);
		args.put(URL, url);
		args.put(STATUS, status);
		// Milliseconds since the epoch, refreshed by update as well.
		args.put(DATE_MODIFIED, System.currentTimeMillis());
		// Returns the new row id, or -1 when SQLite rejects the row, for example when service or
		// fileName is null against their not null columns.
		return mDb.insert(DATABASE_TABLE, null, args);
	}

	/**
	 * The oldest row of the service in the given state, or null.
	 */
	public MediaInfo fetchOne(String service, int status) {
		// The status is bound as text, and SQLite applies the integer column's affinity to it when
		// comparing, so "0" still matches 0.
		return fetchFirst(SERVICE + "=? and " + STATUS + "=?", service,
				String.valueOf(status));
	}

	/**
	 * The oldest row still waiting for the service, or null.
	 */
	public MediaInfo fetchOne(String service) {
		return fetchOne(service, Static.NOT_POSTED);
	}

	/**
	 * The oldest row in the given state, whatever its service, or null.
	 */
	public MediaInfo fetchOne(int status) {
		return fetchFirst(STATUS + "=?", String.valueOf(status));
	}

	public boolean update(String service, String fileName, int status, String url) {
		ContentValues args = new ContentValues();
		args.put(STATUS, status);
		args.put(URL, url);
		args.put(DATE_MODIFIED, System.currentTimeMillis());
		// Rows are matched by service and file name, not by row id, so every row with that pair
		// changes, and the result is true when at least one did. A null url clears the stored one.
		return mDb.update(DATABASE_TABLE, args, SERVICE + "=? and " + FILE_NAME + "=?",
				new String[] { service, fileName }) > 0;
	}

	private MediaInfo fetchFirst(String selection, String... selectionArgs) {
		Cursor cursor = mDb.query(DATABASE_TABLE, COLUMNS, selection, selectionArgs,
				null, null, KEY_ROWID, "1");
		MediaInfo info = null;
		// With no match, info stays null and the cursor is still closed.
		if (cursor.moveToFirst()) {
			info = new MediaInfo();
			info.setKeyRowId(cursor.getLong(0));
			info.setServiceName(cursor.getString(1));
			info.setMediaFileName(cursor.getString(2));
			info.setTitle(cursor.getString(3));
			info.setDescription(cursor.getString(4));
			info.setAlbumId(cursor.getString(5));
			info.setTags(cursor.getString(6));
			info.setIncludeGeo(cursor.getInt(7) == 1);
			info.setLatitude(cursor.getDouble(8));
			info.setLongitude(cursor.getDouble(9));
			info.setDate(cursor.getString(10));
			info.setMediaUrl(cursor.getString(11));
			// The state column is what goes into the published field.
			info.setPublished(cursor.getInt(12));
			info.setDateModified(cursor.getLong(13));
		}
		cursor.close();
		return info;
	}
}
