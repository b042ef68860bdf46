/*
 * Uploads a picture to a Picasa Web album in three stages. First, credentials are read from shared
 * preferences or asked for through PicasaCredentialsActivity. Next, a Google ClientLogin request
 * turns them into an auth token, with a CaptchaDialog round trip when the server demands one. Then
 * an album is created when none is stored. The picture is recorded in the PostMediaDbAdapter table
 * and PostToPicasaService is bound to do the upload itself. Network steps run on worker threads
 * started from onCreate and onActivityResult, and they share the user id, password, token and
 * album id through fields and the AlrozoPreferences file, which is written back as tokens and
 * album ids arrive.
 */
package com.alrozo.android.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.alrozo.android.db.PostMediaDbAdapter;
import com.alrozo.android.dialog.CaptchaDialog;
import com.alrozo.android.dialog.PicasaCredentialsActivity;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Activity to post the picture to Picasaweb.
 * <ul>
 * <li>Authorizes against Picasaweb.</li>
 * <li>If needed, adds a new Alrozo album.</li>
 * <li>Starts a background service to upload the picture to picasaweb.</li>
 * </ul>
 * 
 */
public class PostToPicasaActivity extends Activity {

    // ##################################################################
    // 
    // Private instance variables
    //
    // ##################################################################
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_UNAUTHORIZED = 401;
    /**
     * Preferences file also opened by PostToPicasaService, which writes albumid and removes
     * picasaauthtoken under the same keys, so both sides see each other's changes.
     */
    private static final String PREFS_NAME = "AlrozoPreferences";
    /**
     * Request code for the captcha dialog; onActivityResult matches on it to resend the sign-in
     * with the user's answer.
     */
    public static final int CAPTCHA_DIALOG = 24;
    /**
     * Result code passed to returnResult when the sign-in answers with a non-200 status or with an
     * Error line other than CaptchaRequired.
     */
    private static final int INVALID_CREDENTIALS = 23;
    /**
     * Result code set once the picture is queued and the service bound; onActivityResult also
     * expects it as the result code of the credentials dialog.
     */
    private static final int OK = 13;

    // test mode flag
    private final boolean test = false;

    // picture filename
    private String mPictureFileName;

    // object responsible for http post
    private final DefaultHttpClient client = new DefaultHttpClient();

    // picasa authentication token
    private String mAuthToken;

    // picasa album id post the picture to
    private String mAlbumId;

    // picture comment
    private String mPictureComment;

    // picture title
    private String mPictureTitle;

    // user id and password for Picasaweb
    private String mPicasaUserId;
    private String mPicasaPassword;

    // captcha token; received as response if password cannot be authorized
    // right now
    private String mCaptchaToken;

    final AlrozoLogger log = AlrozoLogger.getLogger();

    // ##########################################################
    //
    // - Lifecycle
    //
    // ##########################################################
    /**
     * Starts a new Google session and upload the picture back to Google
     * 
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        // If either value is missing, onCreate opens the credentials dialog instead of signing in.
        mPicasaUserId = settings.getString("picasauserid", null);
        mPicasaPassword = settings.getString("picasapassword", null);

        String albumId = settings.getString("albumid", null);
        // An empty stored album id counts as none, so postPictureInService will create a new
        // album.
        if (albumId == null || albumId.length() <= 0) {
            mAlbumId = null;
        } else {
            mAlbumId = albumId;
        }
        // migrate an auth token stored under the old key
        this.mAuthToken = settings.getString("picasaauthtoken", null);
        // Only a non-empty token under the old key is copied; it is rewritten under
        // picasaauthtoken and the old key is removed, so the copy happens at most once.
        if (this.mAuthToken == null) {
            if (settings.getString("authtoken", null) != null) {
                if (settings.getString("authtoken", null).length() > 0) {
                    this.mAuthToken = settings.getString("authtoken", null);
                    SharedPreferences.Editor e = settings.edit();
                    e.putString("picasaauthtoken", this.mAuthToken);
                    e.remove("authtoken");
                    e.commit();
                }
            }
        }

        // The bundle written by onSaveInstanceState takes precedence; on a first start the
        // launching intent must carry extras, because getExtras() is dereferenced directly.
        if (savedInstanceState != null) {
            mPictureFileName = savedInstanceState.getString("picturefilename");
            mPictureComment = savedInstanceState.getString("picturecomment");
            mPictureTitle = savedInstanceState.getString("picturetitle");
        } else {
            mPictureFileName = (String) getIntent().getExtras().get(
                    "picturefilename");
            mPictureComment = (String) getIntent().getExtras().get(
                    "picturecomment");
            mPictureTitle = (String) getIntent().getExtras().get("picturetitle");
        }
        // Without both credentials the flow pauses here and resumes in onActivityResult under
        // request code 21.
        if (this.mPicasaUserId == null || this.mPicasaPassword == null) {
            getPicasaCredentials();
        } else {
            // the sign-in goes over the network, which the UI thread may not use
            new Thread() {
                public void run() {
                    continuePostPicture();
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only the picture details are saved; credentials, token and album id are reloaded from
     * preferences in onCreate.
     */
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putString("picturefilename", mPictureFileName);
            outState.putString("picturecomment", mPictureComment);
            outState.putString("picturetitle", mPictureTitle);
        } catch (final Exception ex) {
            log.severe(ex.getMessage());
        }
    }

    // ##########################################################
    //
    // - private methods
    //
    // ##########################################################

    private void continuePostPicture() {
        // A cached token skips the sign-in; authenticate sets mAuthToken only when the response
        // carries an Auth line, so a failed or captcha-blocked sign-in leaves it null.
        if (this.mAuthToken == null) {
            authenticate();
        }
        if (this.mAuthToken != null) {
            postPictureInService();
        } else {
            // A captcha request also ends up here; the flow resumes from onActivityResult once the
            // user answers.
            log
                    .severe("63; no auth token from Google...");
        }
    }

    /**
     * Runs on a worker thread once a token exists: it creates the album if needed, queues the
     * picture in the database and hands the upload to the service.
     */
    private void postPictureInService() {
        // if there is no album id, add a new album
        if (mAlbumId == null) {
            // addAlbum fills mAlbumId from the response and saves it; if the request fails,
            // mAlbumId stays null and the row is queued without an album.
            addAlbum();
        }
        if (mPictureTitle == null || mPictureTitle.length() == 0) {
            mPictureTitle = "Alrozo picture";
        }
        String latString = this.getSharedPreferences(PREFS_NAME, 0).getString(
                "latitude", "");
        String longString = this.getSharedPreferences(PREFS_NAME, 0).getString(
                "longitude", "");
        // 999 is kept when no coordinate is stored; a stored value must parse as a double,
        // otherwise parseDouble throws.
        double longitude = 999;
        double latitude = 999;
        if (longString != null && longString.length() > 0) {
            longitude = Double.parseDouble(longString);
        }
        if (latString != null && latString.length() > 0) {
            latitude = Double.parseDouble(latString);
        }
        PostMediaDbAdapter dba = new PostMediaDbAdapter(this);
        dba.open();
        // The queued row carries the file, title, comment, album and the hashtag from preferences;
        // the service reads waiting rows back from this table rather than from the intent.
        dba.createNew("picasa", mPictureFileName, mPictureTitle, mPictureComment,
                mAlbumId, this.getSharedPreferences(PREFS_NAME, 0).getString(
                        "hashtag", ""), true, latitude, longitude, "", "", 0);
        dba.close();
        Intent intent = new Intent(PostToPicasaActivity.this,
                PostToPicasaService.class);
        // The service reads these two extras in onBind and uses the token to authorize both the
        // upload and any album it creates.
        intent.putExtra("picasaauthtoken", mAuthToken);
        intent.putExtra("picasauserid", mPicasaUserId);
        try {
            log.fine("173 bind service");
            // BIND_AUTO_CREATE creates the service if needed, and its onBind starts the upload
            // thread, so binding alone is what triggers posting.
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        } catch (Exception ex) {
            log
                    .severe("153 " + ex.getMessage());
        }
        // The activity finishes right after binding; the upload continues in the service, and
        // onDestroy unbinds.
        returnResult(OK);
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent intent) {
        // Continues the flow after one of the two dialogs; both paths start a worker thread
        // because the sign-in uses the network.
        switch (requestCode) {
        case CAPTCHA_DIALOG:
            // Back hands no intent: no answer
            Bundle data = intent == null ? null : intent.getExtras();

            if (data != null) {
                final String captchaString = data.getString("captchastring");
                new Thread() {
                    public void run() {
                        // Resends the sign-in with the mCaptchaToken saved from the failed attempt
                        // plus the typed answer.
                        authenticate(captchaString);
                        // a wrong answer gets no token but a new captcha
                        if (mAuthToken != null)
                            continuePostPicture();
                    }
                }.start();
            }
            return;

        // picasa credentials dialog
        case 21:

            // Any result code other than OK falls through without starting a sign-in.
            switch (resultCode) {
            case OK:
                // The credentials activity is expected to return an intent together with its OK
                // result.
                data = intent.getExtras();
                if (data != null) {
                    String picasauserid = data.getString("picasauserid");
                    String picasapassword = data.getString("picasapassword");
                    SharedPreferences.Editor prefs = getSharedPreferences(
                            PREFS_NAME, 0).edit();
                    // Each value is stored only when present, so a missing one keeps the field's
                    // earlier value.
                    if (picasauserid != null) {
                        prefs.putString("picasauserid", picasauserid);
                        mPicasaUserId = picasauserid;
                    }
                    if (picasapassword != null) {
                        prefs.putString("picasapassword", picasapassword);
                        mPicasaPassword = picasapassword;
                    }
                    prefs.commit();
                }
                // Signs in with whatever credentials the fields now hold.
                new Thread() {
                    public void run() {
                        continuePostPicture();
                    }
                }.start();
                return;
            default:
                break;
            }
        }
    }

    /**
     * The connection is held only so the bound service keeps running; neither callback does
     * anything with the binder.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className,
                final IBinder service) {
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        public void onServiceDisconnected(final ComponentName className) {
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // not bound when it finished before posting (failed sign-in, cancelled credentials)
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound;
            // that case is logged and ignored.
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            log.severe(e.getMessage());
        }
    }

    /**
     * Preferences are checked again so the dialog opens only when a value is really missing; 21 is
     * the request code onActivityResult matches for its answer.
     */
    private void getPicasaCredentials() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        String picasaUserId = settings.getString("picasauserid", null);
        String picasaPassword = settings.getString("picasapassword", null);
        if (picasaUserId != null && picasaPassword != null) {
            return;
        }
        Intent intent = new Intent(this, PicasaCredentialsActivity.class);
        // picasa credentials dialog
        startActivityForResult(intent, 21);
    }

    /**
     * Captcha variant: the query used by authenticate() is extended with the logintoken taken from
     * the CaptchaRequired response and the user's answer.
     */
    private int authenticate(String captchaString) {
        // All parameters travel in the URL query; Uri.encode escapes the email, password and
        // answer so characters such as & or = cannot split the fields.
        String postString = "https://www.google.com/accounts/ClientLogin?accountType=HOSTED_OR_GOOGLE"
                + "&Email="
                + Uri.encode(this.mPicasaUserId)
                + "&Passwd="
                + Uri.encode(this.mPicasaPassword)
                + "&source=alrozo-1.31"
                + "&service=lh2"
                + "&logintoken="
                + this.mCaptchaToken
                + "&logincaptcha=" + Uri.encode(captchaString);
        return authenticatePost(postString);
    }

    /**
     * First sign-in attempt, built from the stored user id and password only.
     */
    private int authenticate() {
        String postString = "https://www.google.com/accounts/ClientLogin?accountType=HOSTED_OR_GOOGLE"
                + "&Email="
                + Uri.encode(this.mPicasaUserId)
                + "&Passwd="
                + Uri.encode(this.mPicasaPassword) + "&source=alrozo-1.31" + "&service=lh2";
        return authenticatePost(postString);
    }

    /**
     * Sends the ClientLogin POST and reads the plain-text reply line by line. An Auth line sets
     * and saves mAuthToken, an Error=CaptchaRequired block opens the captcha dialog, and any other
     * Error line finishes the activity with INVALID_CREDENTIALS.
     */
    private int authenticatePost(String postString) {
        // A new client per sign-in, separate from the client field that addAlbum uses.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(postString);
        HttpEntity entity = null;
        String buffer = "";

        try {
            HttpResponse response = client.execute(post);
            entity = response.getEntity();
            int httpStatus = response.getStatusLine().getStatusCode();
            // Any status other than 200 finishes the activity at once; the body is consumed first
            // so the connection can be released.
            if (httpStatus != HttpStatus.SC_OK) {
                String statusLine = response.getStatusLine().toString();
                log
                        .severe("87" + httpStatus + " " + statusLine);
                if (entity != null) {
                    entity.consumeContent();
                }
                returnResult(INVALID_CREDENTIALS);
                return INVALID_CREDENTIALS;
            }

            InputStream in = entity.getContent();
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is, 512);
            // response from google should be like this:
            // SID=<sid>
            // LSID=<lsid>
            // Auth=<auth token>

            while (buffer != null) {
                buffer = br.readLine();
                if (buffer != null) {
                    if (buffer.startsWith("Auth")) {
                        // substring(5) drops the five characters of "Auth=", so "Auth=abc" yields
                        // "abc".
                        mAuthToken = buffer.substring(5, buffer.length());
                        SharedPreferences.Editor e = this.getSharedPreferences(
                                PREFS_NAME, 0).edit();
                        e.putString("picasaauthtoken", mAuthToken);
                        e.commit();
                        // Nulling buffer stops the loop right after the token and ignores any
                        // later lines.
                        buffer = null;
                    } else if (buffer
                            .startsWith("Error=CaptchaRequired")) {
                        // The next two lines are read as name=value pairs. The text after the
                        // first '=' of the first line becomes mCaptchaToken ("k=xyz" gives "xyz");
                        // the second line's value is a relative path that gets the accounts prefix
                        // to form the image URL.
                        StringBuilder captchaToken = new StringBuilder(br
                                .readLine());
                        mCaptchaToken = captchaToken.substring(captchaToken
                                .indexOf("=") + 1, captchaToken.length());
                        captchaToken = captchaToken.delete(0, captchaToken
                                .length());
                        captchaToken = captchaToken.append(br.readLine());
                        String captchaUrl = captchaToken.substring(captchaToken
                                .indexOf("=") + 1, captchaToken.length());
                        captchaUrl = "http://www.google.com/accounts/"
                                + captchaUrl;
                        // The loop keeps reading after the dialog opens; no Auth line follows, so
                        // mAuthToken stays null and continuePostPicture stops until the answer
                        // returns.
                        handleCaptcha(this.mCaptchaToken, captchaUrl);
                    } else if (buffer.startsWith("Error")) {
                        log
                                .severe("105; picasa authentication error "
                                        + buffer);
                        is.close();
                        br.close();
                        in.close();
                        returnResult(INVALID_CREDENTIALS);
                        // Ends the loop once the activity has been finished with
                        // INVALID_CREDENTIALS.
                        buffer = null;
                    }
                }
            }
            is.close();
            br.close();
            in.close();
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (IOException e1) {
            log.severe(e1.getMessage());
        }
        // Consumes the body again for the IOException path, where it may not have been drained.
        try {
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (IOException e) {
            log
                    .severe(e.getMessage());
        }
        // OK is returned for any 200 response, with or without a token; callers ignore the value
        // and test mAuthToken instead.
        return OK;
    }

    /**
     * Called from the worker thread; the dialog gets the token and the image URL, and its answer
     * arrives in onActivityResult under CAPTCHA_DIALOG.
     */
    private void handleCaptcha(String captchaToken, String captchaUrl) {
        Intent intent = new Intent(PostToPicasaActivity.this,
                CaptchaDialog.class);
        intent.putExtra("captchatoken", captchaToken);
        intent.putExtra("captchaurl", captchaUrl);
        startActivityForResult(intent, CAPTCHA_DIALOG);
    }

    /**
     * Sets the activity result with the album id and finishes the activity.
     * 
     * @param id
     */

    private void returnResult(int id) {
        // The caller receives the current album id, which is null when none was stored or created.
        Intent intent = new Intent();
        intent.putExtra("albumid", mAlbumId);
        setResult(id, intent);
        finish();
    }

    /**
     * Posts a new album to picasaweb and stores the albumid in the preferences
     * for later use
     */
    private void addAlbum() {
        BasicHttpParams params = new BasicHttpParams();
        params.setParameter("http.useragent", "alrozo");
        String buffer = "";

        String xmlString = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>"
                + " <title type='text'>Alrozo pictures</title>"
                + " <summary type='text'>Pictures uploaded by Alrozo</summary>"
                + " <gphoto:location>Twitter</gphoto:location>"
                + " <gphoto:access>public</gphoto:access>"
                + " <gphoto:commentingEnabled>true</gphoto:commentingEnabled>"
                + " <gphoto:timestamp>"
                + GregorianCalendar.getInstance().getTimeInMillis()
                + "</gphoto:timestamp>"
                + " <media:group>"
                + " <media:keywords>twitter, alrozo</media:keywords>"
                + " </media:group>"
                + " <category scheme='http://schemas.google.com/g/2005#kind'"
                + " term='http://schemas.google.com/photos/2007#album'></category>"
                + " </entry>";
        // The user id is appended to a base URL from resources, so the album entry is posted to
        // that user's feed.
        String postString = getResources().getString(
                R.string.picasaweb_url)
                + mPicasaUserId;

        HttpPost httpPost = new HttpPost(postString);
        httpPost.setParams(params);

        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(xmlString);
        } catch (UnsupportedEncodingException e) {
            log
                    .severe(e.getMessage());
        }
        stringEntity.setContentType("application/atom+xml");
        httpPost.setEntity(stringEntity);

        // The token from authenticatePost is sent in a GoogleLogin Authorization header.
        httpPost.addHeader("Authorization", "GoogleLogin auth=" + mAuthToken);

        HttpEntity entity = null;
        try {
            HttpResponse response = client.execute(httpPost);
            entity = response.getEntity();
            InputStream in = entity.getContent();
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is, 512);

            // response should contain an albumid
            while (buffer != null) {
                buffer = br.readLine();
                // The created entry is expected on the line that starts with the XML declaration.
                // The album id is the text from 8 characters past the first "albumid" up to the
                // next '<': ".../albumid/123</id>" gives "123".
                if (buffer != null && buffer.startsWith("<?xml")) {
                    StringBuilder albumId = new StringBuilder(buffer);
                    albumId.indexOf("albumid");
                    albumId = albumId
                            .delete(0, albumId.indexOf("albumid") + 8);
                    mAlbumId = albumId.delete(albumId.indexOf("<"),
                            albumId.length()).toString();
                    SharedPreferences settings = this.getSharedPreferences(
                            PREFS_NAME, 0);
                    SharedPreferences.Editor prefs = settings.edit();
                    // Saved so later runs reuse this album and onCreate does not create another.
                    prefs.putString("albumid", mAlbumId);
                    prefs.commit();
                }
            }
            is.close();
            br.close();
            in.close();
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
            log
                    .severe(e.getMessage());
        }
    }

}
