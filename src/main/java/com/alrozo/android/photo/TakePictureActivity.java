/*
 * Shows a live camera preview and, when a capture key is pressed, focuses and saves one JPEG to
 * the path passed in the picturefilename extra. The surface callbacks own the Camera:
 * surfaceCreated opens and configures it, surfaceChanged restarts the preview, and
 * surfaceDestroyed releases it, so mCamera is usable only between those calls. A capture key calls
 * autoFocus, and its callback takes the picture. mPictureCallback then writes the bytes and
 * finishes with 13, shows an error dialog if the write fails, or finishes with 7 on any other
 * exception. The file name and the taken flag survive recreation through the saved instance state.
 */
package com.alrozo.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.alrozo.android.Static.Static;
import com.alrozo.android.Alrozo;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePictureActivity extends Activity implements SurfaceHolder.Callback {
	
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * This field is static, so one value is shared by every instance of this activity. onCreate
	 * sets it from the intent or from the saved state.
	 */
	private static String mPictureFileName; 
    /**
     * NO_SDCARD and SEVERE_ERROR are dialog ids handled by onCreateDialog.
     */
    private final int NO_SDCARD=2;
    final private int SEVERE_ERROR=1;
    /**
     * True while a preview is running, so surfaceChanged stops only a preview that was actually
     * started.
     */
    boolean mPreviewRunning=false;
    private boolean mPictureTaken=false;
    /**
     * Once a failed write or close sets this flag, it stays set and blocks the 13 result.
     */
    private boolean error=false;
    
    final AlrozoLogger log = AlrozoLogger.getLogger();
    
    /**
     * Request code that onActivityResult answers by finishing this screen.
     */
    private static final int ERROR = 18;
   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	try {
    		
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		// Only the existence of /sdcard is checked. The dialog is shown, but the rest of
    		// onCreate still runs.
    		File sdcard= new File("/sdcard");
    		if (!sdcard.exists()) {
    			
    			log.severe("no sdcard");
    			showDialog(NO_SDCARD);
    		}
    		
    		if (savedInstanceState != null) {
    			
    			mPictureTaken=savedInstanceState.getBoolean("picturetaken");
    			mPictureFileName=savedInstanceState.getString("picturefilename");
    		} else {
    			
    			mPictureTaken=false;
    			Intent i=getIntent();
    			Bundle extras=i.getExtras();
    			// A fresh start reads the target path from the picturefilename extra.
    			mPictureFileName=extras.getString("picturefilename");
    		}
    		// Once a picture has been taken, no preview surface is set up, because the result has
    		// already been returned.
    		if (!mPictureTaken) {
    			
    			setContentView(R.layout.show_picture);
    			mSurfaceView=(SurfaceView) findViewById(R.id.surface);
    			mSurfaceHolder=mSurfaceView.getHolder();
    			mSurfaceHolder.addCallback(this);
    			// Push buffers let the camera write preview frames straight to the surface.
    			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    		}
    	
    	} catch (Exception e) {
    		
    		log.severe("78 " +e.getMessage());
    		
    	}
    }
    
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		
		boolean returnValue=false;
		 
		// Back gets the default handling. The three capture keys start a focus, and any other key
		// is reported as not handled.
		if (keycode == KeyEvent.KEYCODE_BACK){
			
			returnValue = super.onKeyDown(keycode, event);
		} else if ((keycode == KeyEvent.KEYCODE_SPACE) || (keycode == KeyEvent.KEYCODE_CAMERA) || 
			(keycode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			
			try {
				// The picture is taken in the focus callback, not here. If mCamera is null, as
				// after surfaceDestroyed, the exception is caught and false is returned.
				mCamera.autoFocus(autoFocusCallback);
				returnValue=true;
				
			} catch (Exception e){
				
				log.severe(e.getMessage());
				returnValue=false;
			}
		}
		return returnValue;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
    @Override
    protected void onPause() {
    	
    	super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
		super.onSaveInstanceState(outState);
    	
    	try {
    		outState.putBoolean("picturetaken", mPictureTaken);
    		outState.putString("picturefilename", mPictureFileName);
    		
    	} catch (Exception e){
    		
    		log.severe(e.getMessage());
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Only results carrying an intent are handled. Request 48 passes result 7 or 13 on through
    	// returnResult and ignores any other result code.
    	if (intent != null){
    		
    		switch (requestCode) {
    		
    			case 48:
    			
    				switch (resultCode) {
    			
    					case 7:
    						returnResult(7);
    						break;
    					case 13:
    						returnResult(13);
    						break;
    			
    					default:
    						break;
    				}
    				break;
    			
    			case ERROR:
    				
    				finish();
    				break;
    		
    			default:
    				break;
    		}
    	}
    }
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
				
		// Fixes the preview surface at 426 by 320 pixels.
		holder.setFixedSize(426, 320);
		mCamera = Camera.open();
		
		try {
			
			// A failure here is only logged, and the parameters below are still applied.
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e){
			
			log.severe(e.getMessage());
		}
		Camera.Parameters parm = mCamera.getParameters();
		// JPEG output matters because mPictureCallback writes these bytes to the file unchanged.
		parm.setPictureFormat(PixelFormat.JPEG);
		mCamera.setParameters(parm);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// Each size or format change restarts the preview.
		if (mPreviewRunning) {
			
			mCamera.stopPreview();
		}
		mCamera.startPreview();
		mPreviewRunning = true;
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		mCamera.stopPreview();
		mPreviewRunning=false;
		// Releasing the camera lets other code open it. Setting the field to null marks it
		// unusable until surfaceCreated opens it again.
		mCamera.release();
		mCamera=null;
	}
	
	Camera.AutoFocusCallback autoFocusCallback=new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			
			// The picture is taken whether or not focusing succeeded. The shutter and raw
			// callbacks are null, so only the JPEG bytes arrive.
			camera.takePicture(null, null, mPictureCallback);
		}
	};
	
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			
			try {
				
				FileOutputStream out=null;
				BufferedOutputStream outBuf;
				
				File dir = new File(Static.getHomeDirString());
				// mkdir creates one level only, so the parent of the home directory must already
				// exist.
				if (!dir.exists()) {
					
					dir.mkdir();
				}
				
				File pictureFile = new File(mPictureFileName);
				// Any existing file at the target path is deleted and replaced.
				if (pictureFile.exists()) {
					pictureFile.delete();
				}
				try {
					
					out= new FileOutputStream(pictureFile);
					// The whole JPEG is written in one call through an 8192-byte buffer. Closing
					// the buffer flushes it before the underlying stream is closed.
					outBuf=new BufferedOutputStream(out, 8192);
					outBuf.write(data);
					outBuf.close();
					out.close();
					
				} catch (Exception e) {
					log.severe(e.getMessage());
					error=true;
					showDialog(SEVERE_ERROR);
				} finally {
					// A second close on a closed FileOutputStream does nothing. If opening failed,
					// out is null and the NullPointerException lands in the second catch.
					try {
						out.close();
					} catch (IOException e) {
						showDialog(SEVERE_ERROR);
						log.severe("178 "+e.getMessage());
						error=true;
					} catch (Exception e) {
						log.severe("181 "+e.getMessage());
						error=true;
						showDialog(SEVERE_ERROR);
						
					}
				}
				
				// A failed write or close sets error and shows the error dialog instead of returning 13.
				if (!error) {
					
					mPictureTaken=true;
					returnResult(13);
					
				}
			
			} catch (Exception e) {
				
				// Any other failure, such as a null file name, finishes with 7.
				log.severe("88 "+e.getMessage());
				returnResult(7);
			}
			
		}
	};
	
	/**
	 * Sets the given result code with an intent naming Alrozo, then finishes. Callers here pass 13
	 * for a saved picture and 7 for a failure.
	 */
	private void returnResult(int actionToBeddone) {
		
		Intent i = new Intent(this, Alrozo.class);
		setResult(actionToBeddone, i);
		finish();
		
	}

	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog=null;

		switch (id) {
		
		case NO_SDCARD:
			
			// Both buttons finish the activity without setting a result.
			dialog = new AlertDialog.Builder(TakePictureActivity.this).setTitle("There is no flash card in your phone. For making pictures, you need a flash card.")
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
			})
			.create();
			break;
			
		case SEVERE_ERROR:
			
			dialog = new AlertDialog.Builder(TakePictureActivity.this).setTitle("File could not be created.")
			.setMessage("Is there a flash card in your phone? Is your flash card mounted elswhere? For making pictures, you need a flash card.")
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
			})
			.create();
			
		default:
			break;
		}
		
		return dialog;
		
	}
}
