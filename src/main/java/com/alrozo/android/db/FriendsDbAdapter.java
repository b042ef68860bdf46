package com.alrozo.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrozo.android.logging.AlrozoLogger;

/**
 * Keeps friends' screen names in a separate "friends.db" database with one table of one column.
 */
public class FriendsDbAdapter {

    public static final String USER_SCREEN_NAME = "userScreenName";
    

    private static final String TAG = "FriendsDbAdapter";
    /**
     * The helper is static and replaced on every open call, so all instances share whichever
     * helper was created last.
     */
    private static DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final AlrozoLogger log = AlrozoLogger.getLogger();

    private static String DATABASE_TABLE = "friends";
    private static final String DATABASE_NAME = "friends.db";
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Database creation sql statement
     */
    private static String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" +
            USER_SCREEN_NAME + " text primary key not null);";

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);//name of database, null, database version
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Any version change drops the table, so raising DATABASE_VERSION erases every stored
         * friend.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public FriendsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the friends database for reading, creating it if needed.
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public FriendsDbAdapter openForRead() throws SQLException {
        // Opens read-only, so inserts and deletes need openForWrite instead.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getReadableDatabase();
        return this;
    }
    
     public FriendsDbAdapter openForWrite() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDb==null) {
            log.fine("81; mDb is null");
        }
        mDb.close();
    }

    /**
     * Drops and recreates the table, discarding every row.
     */
    public void initDB() {
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        mDb.execSQL(DATABASE_CREATE);
    }

    /**
     * Store a friend's screen name in lower case. Recreates the table if
     * its columns are out of date.
     *
     * @param listId the screen name of the friend
     * @return rowId or -1 if failed
     */
    public long addFriend(String listId) {
       
        ContentValues args = new ContentValues();
        // Stored in lower case so that existsFriend, which also lowercases its argument, matches
        // names regardless of case.
        args.put(USER_SCREEN_NAME, listId.toLowerCase());
        
        long rowId;

        try {
            rowId = mDb.insert(DATABASE_TABLE, null, args);
        } catch (SQLiteException e) {
            log.severe("127 "+e.getMessage());
            // A table with an older column set is rebuilt empty here. The friend being added is
            // not inserted again, so the call returns -1 and all earlier friends are gone.
            if (e.getMessage().startsWith("no such column")) {
                initDB();
            }
            rowId = -1;
        } catch (Exception e1) {
            log.severe("134 "+e1.getMessage());
            rowId = -1;
        }
        return rowId;
    }

    /**
     * Delete the friend with the given screen name
     *
     * @param listId the screen name of the friend
     * @return true if deleted, false otherwise
     */
    public boolean removeFriend(String listId) {
       
        try {
            return mDb.delete(DATABASE_TABLE, USER_SCREEN_NAME + "=?", new String[]{listId.toLowerCase()}) > 0;
        } catch (Exception e) {
            log.severe("150 "+e.getMessage());
            return false;
        }
    }

    /**
     * True only if the lowercased name is stored. A query error returns false, and a "no such
     * column" error also rebuilds the table empty.
     */
    public boolean existsFriend(String listId) {

       String listId_ = listId.toLowerCase();

        Cursor cursor;
        try {

        cursor =  mDb.query(true,DATABASE_TABLE,new String[]{USER_SCREEN_NAME} ,
                    USER_SCREEN_NAME+"=?", new String[]{listId_}, null, null, null, null);

        } catch (SQLiteException e1) {
            log.severe("183 "+e1.getMessage());
            if (e1.getMessage().startsWith("no such column")) {
                initDB();
            
            }
            return false;
        }



        if (cursor != null) {
            cursor.moveToFirst();
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;

        } else {

            cursor.close();
            return true;
        }
    }
}
