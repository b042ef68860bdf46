/*
 * onCreate lists the camera folder and builds one BitmapData per file. For each file it uses the
 * cached thumbnail if that decodes, and otherwise makes one with readThumb at height 150, JPEG
 * quality 20 and sample size 10. The resulting list backs ImageAdapter, which the Gallery reads
 * for its count and its images. A click stores the index in mPositionSelected and starts
 * PictureCommentDialog with request 48. onActivityResult matches that dialog's result back to the
 * stored index. A missing folder shows dialog 1 and an empty one shows dialog 2; both return 7 on
 * OK.
 */
package com.alrozo.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.alrozo.android.Alrozo;
import com.alrozo.android.data.BitmapData;
import com.alrozo.android.logging.AlrozoLogger;
import com.alrozo.android.twitter.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picture picker over /sdcard/dcim/Camera. Thumbnails are cached under /sdcard/alrozo/thumbs.
 * Picking one asks for a comment and returns 13 with the comment, title and file name.
 */
public class TweetPicture extends Activity implements
AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {

	private List<BitmapData> pictures = new ArrayList<BitmapData>();
	/**
	 * An index into pictures. It is saved across recreation, so a comment result that arrives
	 * after onCreate still picks an entry by the same index.
	 */
	private int mPositionSelected;
	static final AlrozoLogger log = AlrozoLogger.getLogger();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 

		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras = null;

		if (intent != null) {
			extras = intent.getExtras();
		}

		switch (requestCode) {

		case 48:
			// Without extras nothing happens, and the picker stays open.
			if (extras != null) {
				String comment = extras.getString("picturecomment");
				String title = extras.getString("picturetitle");
				Intent i = new Intent(this, Alrozo.class);
				i.putExtra("picturecomment", comment);
				i.putExtra("picturetitle", title);
				i.putExtra("picturefilename", pictures.get(mPositionSelected).getAbsoluteFileName());
				setResult(13, i);
				finish();

			}

		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPositionSelected = savedInstanceState.getInt("positionselected");
		}
		// The list is rebuilt on every create from the folder listing, so the restored index only
		// points to the same file if the listing is unchanged.
		pictures = new ArrayList<BitmapData>();
		setContentView(R.layout.picture_chooser);
		File path = new File("/sdcard/dcim/Camera/");

		File[] files = path.listFiles();
		// listFiles returns null when the path is not a readable directory, which is treated here
		// as no card; an empty array means there are no pictures.
		if (files == null) {
			showDialog(1);
		} else {
			if (files.length == 0) {
				showDialog(2); 
			} else {
				File thumbsDir= new File("/sdcard/alrozo/thumbs/");
				if (!thumbsDir.exists()) {
					// mkdir creates one level only, so /sdcard/alrozo is made before thumbs.
					File createDir = new File("/sdcard/alrozo");
					if (!createDir.exists()){
						try {
							createDir.mkdir(); 
						} catch (Exception e){
							log.severe(e.getMessage());
						}
					}
					try {
						createDir = new File("/sdcard/alrozo/thumbs"); 
						createDir.mkdir();
					} catch (Exception e){
						log.severe(e.getMessage());
					}
				}
				for (File f : files) {
					// The cache is keyed by file name only. A missing or undecodable thumbnail
					// makes decodeFile return null, and the thumbnail is rebuilt.
					Bitmap bm=BitmapFactory.decodeFile("/sdcard/alrozo/thumbs/" +f.getName()); 
					if (bm == null){
						bm = readThumb(f.getAbsolutePath(), "/sdcard/alrozo/thumbs/" + f.getName(), 150, 20, 10);
					} 
					// Files that readThumb cannot decode are still added, with a null bitmap.
					BitmapData pictureInstance = new BitmapData();
					pictureInstance.setBitmap(bm);
					pictureInstance.setAbsoluteFileName(f.getAbsolutePath());
					pictureInstance.setThumbFile("/sdcard/alrozo/thumbs/"+f.getName());
					pictures.add(pictureInstance);
				}
				Gallery g = (Gallery) findViewById(R.id.gallery);
				ImageAdapter i = new ImageAdapter(
						getApplicationContext());
				g.setAdapter(i);
				g.setOnItemClickListener(this);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("positionselected", mPositionSelected);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		mPositionSelected = position;
		getComment();
		
	}

	@Override
	public View makeView() {
		return null;
	}

	public class ImageAdapter extends BaseAdapter {
		
		private final Context mContext;

		public ImageAdapter(Context c) {
			
			mContext = c;
		}

		public int getCount() {
			
			// The adapter reads the activity's list directly, so the list must be filled before
			// the adapter is set on the Gallery.
			return pictures.size();
		}

		public Object getItem(int position) {
			
			return position;
		}

		public long getItemId(int position) {
			
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new view is created on every call; convertView is not reused.
			ImageView i = new ImageView(mContext);
			i.setImageBitmap(pictures.get(position).getBitmap());
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			i.setBackgroundResource(R.drawable.picture_frame);
			return i;
		}
	}

	private void getComment() {

		Intent i = new Intent(this, PictureCommentDialog.class);
		startActivityForResult(i, 48);

	}

	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		String title = "There is no flash card in your phone.";

		switch (id) {
		
		// Case 2 sets its own title, then falls through into case 1 to build the same dialog.
		case 2:

			title = getResources().getString(R.string.no_camera_pictures);

		case 1:

			dialog = new AlertDialog.Builder(TweetPicture.this)
					.setTitle(title)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Intent i = new Intent();
									setResult(7, i);
									finish();

								}
							}).create();
			break;
		case 19:

			dialog = new AlertDialog.Builder(TweetPicture.this).setTitle(
					"error uploading photo").setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							finish();

						}
					}).create();
			break;

		}
		return dialog;
	}
	
	/**
	 * Decodes fileName at 1/sampleSize resolution and scales it to the given height, keeping the
	 * aspect ratio. It writes the result as a JPEG of quality jpgQ to thumbFile and returns the
	 * bitmap, or null if fileName does not decode.
	 */
	public static Bitmap readThumb(String fileName, String thumbFile, int height, int jpgQ, int sampleSize) { 
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize=sampleSize;
       	Bitmap bm = BitmapFactory.decodeFile(fileName, options);
       	// files that are not images cannot be decoded
       	if (bm == null) {
       		return null;
       	}
    	File thumbPicture = new File(thumbFile);
    	
	
		try {
    	    	FileOutputStream out= new FileOutputStream(thumbPicture);
    	    	BufferedOutputStream outBuf=new BufferedOutputStream(out, 1024);
    	    	// The width is multiplied by the target height before dividing by the decoded
    	    	// height. For example, a 256 by 192 decode at height 150 gives 256*150/192 = 200,
    	    	// so the thumbnail is 200 by 150.
    	    	bm = Bitmap.createScaledBitmap(bm, ((bm.getWidth()*height)/bm.getHeight()), height, false);
    	    	bm.compress(Bitmap.CompressFormat.JPEG, jpgQ, outBuf);
    	    	outBuf.close();
    	    	out.close();
    	    } catch (FileNotFoundException e) {
    	    	log.severe(e.getMessage());
    	    } catch (IOException e) {
    	    	log.severe(e.getMessage());
    	    } 
		return bm;
	}
}
