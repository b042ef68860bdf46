/*
 * Holds the app's shared constants in one class: integer codes for menus, dialogs, request and
 * result types, timeline kinds, post states and log levels, plus SQLite table names, fixed storage
 * paths on the SD card and a few defaults. Every member is static and all but firstStart are
 * final, so other code reads them directly without creating an instance. Codes are grouped only by
 * comments and layout, and small numbers such as 0 to 6 are reused across groups, so a value means
 * something only together with the code that receives it. getHomeDirString is the one method, and
 * it makes the home folder on first use.
 */
package com.alrozo.android.Static;

import java.io.File;

public class Static {

	public static final int SAMPLE_SIZE = 10; //sample size factor
	public static final int THUMB_HEIGHT = 150;
	/**
	 * Ends in a slash so that a file name can be appended straight on; nothing in this class
	 * creates this folder.
	 */
	public static final String THUMB_PATH = "/sdcard/alrozo/thumbs/"; 


	public static final int JPEG_FACTOR = 20;

	//-----menu items----

	public static final int CHANGE_TIMELINE = 16;

	/**
	 * The values in this block are not in numeric order, so search the whole block for a value
	 * before taking it for a new id.
	 */
	public static final int SEND_DM = 43;
	public static final int DISPLAY_LOCATION = 21;
	public static final int ASK_HASH_TAG = 27;
	public static final int SET_HASH_TAG = 28;
	public static final int UI_SETTINGS = 30;
	public static final int ERROR = 18;
	public static final int UPLOAD_PHOTO_ERROR = 19;
	public static final int USE_LACONICA = 34;
	public static final int SET_LACONICA_SERVER = 35;
	public static final int USE_TWITTER = 36;
	public static final int SWITCH_LACONICA_SERVER = 37;
	public static final int SHOW_PROFILE = 39;
	public static final int MY_PROFILE = 38;
	public static final int SHOW_MAP = 40;
	public static final int TWEETS_FROM = 44;
	public static final int VIEW_PROFILE = 41;
	public static final int TWEET = 42;
	public static final int ADVANCED_LANGUAGE_SETTINGS = 43;
	public static final int SPLASH =  45;
	public static final int MEDIA =  47;
	public static final int TWEET_PICTURE =  46;
	public static final int COMMENT =  48;
	public static final int NO_FAVORITES =  49;
	public static final int UPDATE_PICTURE =  50;
	public static final int UPDATE_PICTUREMAP =  51;
	public static final int LISTS =  53  ;
	public static final int NEW_LIST =  54  ;
	public static final int LIST_SELECTED =  55  ;
	public static final int SHOW_FRIEND_LISTS =  56  ;
	public static final int QUIT =  57  ;
	public static final int VIEW_LISTS =  58  ;
	//---

	public static final int POST_FAVORITED=0;

	public static final int SELECT_CHANNEL=1;
	public static final int SET_FRIEND_LANGUAGE=33;
	public static final int FRIEND_FAVORITES=6;
	public static final int FRIEND_MESSAGES=3;
	public static final int UPLOAD_ERROR=18;
	public static final int PROXIMITY=20;

	public static final int SETTINGS=2;
	public static final int SETTINGS_CHANGE_PASSWORD=9;
	public static final int SETTINGS_PHOTO=10;
	public static final int SETTINGS_HELP=13;
	public static final int SETTINGS_SETTINGS=12;
	public static final int HELP=20;
	public static final int SELECT_TAGS=5;

	public static final int FRIEND_LISTS=1;
	public static final int INVALID_CREDENTIALS=23;
	public static final int WHERE_TO_POST=23;
	public static final int OTHER_LANGUAGES=6;
	public static final int NEW_FRIEND_TO_FOLLOW=32;
	public static final int FINISH_PICTURE=31;
	public static final int SETTINGS_LISTS=15;
	public static final int SETTINGS_CANCEL=14;
	public static final int POSTING=2; 
	public static final int POSTED=1;
	public static final int NOT_POSTED=0;
	public static final int OK=13;
	public static final int DM=14;// direct message
	public static final int SETTINGS_PICASA=22;
	public static final int PICASA_CREDENTIALS=21;
	public static final int POST_PICTURE=19;
	public static final int REPLY = 4;
	public static final int FOLLOW=6;
	public static final int CLICK = 3;
	public static final int DIRECT_MESSAGE = 5;
	public static final int LOGIN = 1;
	public static final int AUTHENTICATING = 3;
	public static final int AUTH_FAILED = 4;
	public static final int CANCEL = 7;
	public static final int CLICKED = 113;
	public static final int TAKE_SMALL_PICTURE = 117;// take small picture
	public static final int RETWEET = 4;
	public static final int USER = 2;
	public static final int TAKE_PICTURE = 17;
	public static final int FRIENDS_TIMELINE = 0;
	public static final int MY_FAVORITES = 5;
	public static final int MY_TWEETS = 4;
	public static final int LOGIN_DATA=8;
	public static final int REPLIES=2;
	public static final int MENU_SHOW_LISTS=0; // menu option
	public static final int MENU_SHOW_LIST_SUBSCRIPTIONS=1;// menu option
	public static final int MENU_SELECT_LIST=2;// menu option
	public static final int MENU_CREATE_LIST=3;// menu option

	public static final int DEFAULT_REFRESH_PERIOD = 3;// default refresh period
	public static final int DEFAULT_NR_OF_MESSAGES = 24;// default number of messages

	public static final int DELETE_STATUS = 1;
	public static final int DELETE_DIRECT_MESSAGE = 2;
	public static final int SUBSCRIPTIONS = 0;

	public static final int DIRECT_MESSAGES = 1;
	public static final int USER_MENU = 0;

	public static final int SET_SERVER_NAME = 0;

	public static final int GEO_TAGGING_SETTING = 0;

	/**
	 * These values are labels, not a ranking: LOG_NONE (1) lies between LOG_SEVERE (0) and
	 * LOG_DEBUG (2), so comparing them with < or > does not order them by verbosity.
	 */
	public static final int LOG_SEVERE = 0;
	public static final int LOG_NONE = 1;
	public static final int LOG_DEBUG = 2;


	public static final int PICTURE_AUTH = 0;

	/**
	 * Private, so the home path is reached only through getHomeDirString, which also tries to
	 * create the folder.
	 */
	private static final String homeDirString="/sdcard/Alrozo/";

	public static final int SEND_LOGS_ID = 0;

	public static final int USER_AUTH_FLICKR = 2;

	public static final int USER_AUTH_COMPLETED = 3;

	public static final String DATABASE_TABLE_MYTWEETS = "mytweets";
	public static final String DATABASE_TABLE_FRIEND_MESSAGES = "friendmessages";
	public static final String DATABASE_TABLE_DIRECTMESSAGES = "directmessages";
	public static final String DATABASE_TABLE_REPLIES = "replies";
	public static final String DATABASE_TABLE_MYFAVORITES = "favorites";
	public static final String DATABASE_TABLE_FRIEND_FAVORITES = "friendfavorites";

	public static final int VERSION_ZERO = 0;

	public static final int VERSION_ONE = 1;

	public static final int DB_LOCKED = 1;

	public static final int DB_OK = 0;

	public static final String DATABASE_TABLE_STATUS = "status";

	public static final String DATABASE_TABLE_LIST = "list";

	public static final String FILE_PATH = "/sdcard/dcim/Camera/";

	public static final String PREFS_NAME = "AlrozoPreferences";

	public static final int TELL_USER_AUTHENTICATE = 1;
	public static final int SEVERE_ERROR = 1;
	public static final int NO_SDCARD = 1;
	public static final int NO_FILES = 2;

	public static final int SHORT = 0;
	public static final int LONG = 1;

	/**
	 * The only mutable member, a single flag shared by the whole process that starts true until
	 * some code sets it. It is not saved, so it is true again whenever the class is loaded in a
	 * new process.
	 */
	public static boolean firstStart=true;

	public static final int DEFAULT_MAP_RADIUS = 500;




	/**
	 * Returns the fixed home path after trying to make the folder when it is absent. File.mkdir
	 * makes only the last level, and its result is ignored, so callers get the path even when the
	 * folder could not be made.
	 */
	public static String getHomeDirString() {

		File f = new File(Static.homeDirString);
		if (!f.exists()) f.mkdir();

		return Static.homeDirString;
	}

}
