/*
 * Caches timelines and direct messages in one SQLite database, a table per timeline, each row
 * holding an id and the Java-serialized object. replace swaps a table's whole contents in one
 * transaction, and fetch or fetchDirectMessages read the first rows back in that same order.
 * toBytes and fromBytes are also used by UserDbAdapter, so changing them changes how users are
 * stored. One of the open methods must run before any other call.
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
import com.alrozo.android.data.DirectMessage;
import com.alrozo.android.data.Status;
import com.alrozo.android.logging.AlrozoLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each timeline in a table of its own, named as Static names them, in the order the server
 * sent it (newest first). A row holds the status id and the whole status.
 */
public class StatusDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String STATUS_ID = "statusid";
	public static final String DATA = "data";

	private static final String TAG = "StatusDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "statuses.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * onCreate and onUpgrade create or drop exactly these tables; a table name missing from this
	 * array never exists in the database.
	 */
	private static final String[] TABLES = { Static.DATABASE_TABLE_STATUS,
			Static.DATABASE_TABLE_REPLIES, Static.DATABASE_TABLE_MYTWEETS,
			Static.DATABASE_TABLE_MYFAVORITES, Static.DATABASE_TABLE_FRIEND_MESSAGES,
			Static.DATABASE_TABLE_FRIEND_FAVORITES, Static.DATABASE_TABLE_LIST,
			Static.DATABASE_TABLE_DIRECTMESSAGES };

	private final Context mCtx;

	private static String create(String table) {
		return "create table " + table + " (" + KEY_ROWID
				+ " integer primary key autoincrement, " + STATUS_ID
				+ " text not null, " + DATA + " blob not null);";
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String table : TABLES)
				db.execSQL(create(table));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			for (String table : TABLES)
				db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}

	public StatusDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public StatusDbAdapter openForRead() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getReadableDatabase();
		return this;
	}

	public StatusDbAdapter openForWrite() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
	}

	/**
	 * Drops and recreates every table.
	 */
	public void initDB() {
		// This reuses the upgrade path with equal versions, so it also logs the upgrade warning;
		// dropping tables needs a database that can be written.
		mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
	}

	/**
	 * The first n statuses of a timeline table, newest first.
	 */
	public ArrayList<Status> fetch(String table, int n) {
		ArrayList<Status> statuses = new ArrayList<Status>();
		// Each row is cast to Status, so the table must hold statuses only; passing the direct
		// messages table throws ClassCastException.
		for (Object o : fetchObjects(table, n))
			statuses.add((Status) o);
		return statuses;
	}

	public ArrayList<DirectMessage> fetchDirectMessages(int n) {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		for (Object o : fetchObjects(Static.DATABASE_TABLE_DIRECTMESSAGES, n))
			messages.add((DirectMessage) o);
		return messages;
	}

	/**
	 * Replaces a table's rows with the given statuses or direct messages, in their order.
	 */
	public void replace(String table, List<? extends Serializable> items) {
		mDb.beginTransaction();
		try {
			// If any insert throws, endTransaction runs without success marked, so the delete is
			// rolled back too and the old rows remain.
			mDb.delete(table, null, null);
			for (Serializable item : items) {
				ContentValues args = new ContentValues();
				// Anything that is not a Status is cast to DirectMessage, so only these two types
				// may be passed.
				args.put(STATUS_ID, item instanceof Status ? ((Status) item).getId()
						: ((DirectMessage) item).getId());
				args.put(DATA, toBytes(item));
				mDb.insert(table, null, args);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	private List<Object> fetchObjects(String table, int n) {
		List<Object> objects = new ArrayList<Object>();
		// Rows come back in _id order, which is insertion order. Since replace inserts in list
		// order, n = 20 gives the list's first 20 items.
		Cursor cursor = mDb.query(table, new String[] { DATA }, null, null, null,
				null, KEY_ROWID, String.valueOf(n));
		while (cursor.moveToNext()) {
			Object o = fromBytes(cursor.getBlob(0));
			// Rows that fail to deserialize are dropped, so the result can be shorter than n.
			if (o != null)
				objects.add(o);
		}
		cursor.close();
		return objects;
	}

	static byte[] toBytes(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// The exception is unchecked, so inside replace it ends the transaction without
			// success.
			throw new IllegalArgumentException(e);
		}
	}

	static Object fromBytes(byte[] data) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			// Any failure, including a stored form that no longer matches its class, is logged and
			// becomes null.
			AlrozoLogger.getLogger().severe("2051 " + e.getMessage());
			return null;
		}
	}
}
