package com.alrozo.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrozo.android.data.TwitterList;
import com.alrozo.android.logging.AlrozoLogger;

/**
 * Database access helper for storing Twitter lists.
 */
public class ListsDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String LIST_ID = "listid";
    public static final String LIST_NAME = "listname";
    public static final String DESCRIPTION = "description";
    public static final String LIST_FULL_NAME = "listfullname";
    public static final String MEMBER_COUNT = "membercount";
    public static final String SUBSCRIBER_COUNT = "subscribercount";
    public static final String MODE = "mode";
    public static final String OWNER_NAME = "ownername";

    private static final String TAG = "ListsDbAdapter";
    /**
     * Static and replaced on each open, so every adapter instance shares the helper created last.
     */
    private static DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final AlrozoLogger log = AlrozoLogger.getLogger();

    private static String DATABASE_TABLE = "lists";
    private static final String DATABASE_NAME = "lists.db";
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Database creation sql statement
     */
    private static String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
            + LIST_ID + " text not null, "
            + LIST_NAME + " text not null, "
            + LIST_FULL_NAME + " text, "
            + DESCRIPTION + " text, "
            + MEMBER_COUNT + " text, "
            + SUBSCRIBER_COUNT + " text, "
            + MODE + " text, "
            + OWNER_NAME + " text);";

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);//name of database, null, database version
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so raising DATABASE_VERSION erases every stored
            // list.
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
    public ListsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the lists database for writing, creating it if needed.
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public ListsDbAdapter open() throws SQLException {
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
     * Store the given list. Recreates the table if its columns are out of
     * date.
     *
     * @param list the list to store
     * @return rowId or -1 if failed
     */
    public long addList(TwitterList list) {
       
        ContentValues args = new ContentValues();
        args.put(LIST_ID, list.getId());
        args.put(LIST_NAME, list.getName());
        args.put(DESCRIPTION, list.getDescription());
        args.put(LIST_FULL_NAME, list.getFull_name());
        args.put(MEMBER_COUNT, list.getMember_count());
        args.put(SUBSCRIBER_COUNT, list.getSubscriber_count());
        args.put(MODE, list.getMode());
        // getUser must return a user. This line runs before the try below, so a
        // NullPointerException here reaches the caller.
        args.put(OWNER_NAME, list.getUser().getScreenName());

        long rowId;

        try {
            rowId = mDb.insert(DATABASE_TABLE, null, args);
        } catch (SQLiteException e) {
            log.severe("127 "+e.getMessage());
            // A table with an older column set is rebuilt empty here. The list being added is not
            // inserted again, so the call returns -1 and all earlier lists are gone.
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
     * Looks up one list by its LIST_NAME column. Returns null when no row matches or when the
     * query throws.
     */
    public TwitterList getList(String listId) {

       String listId_ = listId;

        Cursor cursor = null;
        TwitterList tl ;
        try {

        // The projection order fixes the indexes read below: 0 list id, 1 name, 2 full name, 3
        // description, 4 subscriber count, 5 member count, 6 mode, 7 owner.
        cursor =  mDb.query(true,DATABASE_TABLE,new String[]{LIST_ID,
                    LIST_NAME, LIST_FULL_NAME, DESCRIPTION, SUBSCRIBER_COUNT, 
                    MEMBER_COUNT, MODE, OWNER_NAME} , LIST_NAME+" = ?", new String[]{listId_}, null, null, null, null);

        } catch (Exception e1) {
            log.severe(e1.getMessage());
        }

        // Only the first matching row is used.
        if (cursor != null && cursor.moveToFirst()) {

            tl = new TwitterList();
            // The id is the one the list was stored with.
            tl.setId(cursor.getString(0));
            tl.setName(cursor.getString(1));
            tl.setFull_name(cursor.getString(2));
            tl.setDescription(cursor.getString(3));
            tl.setSubscriber_count(cursor.getString(4));
            tl.setMember_count(cursor.getString(5));
            tl.setMode(cursor.getString(6));
            tl.setOwner_name(cursor.getString(7));
            cursor.close();
            return tl;

        } else {

            if (cursor != null) {
                cursor.close();
            }
            tl=null;
            return tl;
        }
        

    }
}
