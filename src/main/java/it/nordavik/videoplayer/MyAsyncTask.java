/*
 * Loads a thumbnail for one video row off the UI thread and shows it in the given ImageView.
 * doInBackground first looks for the media store's stored thumbnail for videoId. If none is found,
 * if its file is missing, or if a query throws, it builds a thumbnail from filename instead. It
 * leaves the result in bitmap, uri or resource, and onPostExecute shows the first one set. Each
 * failed thumbnail appends position to VideoList.istanza.errorfiles, creating the vector if it is
 * null, so a VideoList instance must exist while the task runs.
 */
package it.nordavik.videoplayer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.Vector;

/**
 * Video image manager
 * 
 */
public class MyAsyncTask extends AsyncTask<Void, Void, Void> {
	int position = 0;
	int videoId = 0;
	String filename = "";
	ContentResolver cont = null;
	ImageView imageView = null;
	// What doInBackground found, shown by onPostExecute on the UI thread.
	Bitmap bitmap = null;
	int resource = 0;
	Uri uri = null;
	/**
	 * Order matters: index 0 is the thumbnail path read below, and index 1 is the video id.
	 */
	String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA, // 0
			MediaStore.Video.Thumbnails.VIDEO_ID // 1
	};

	public MyAsyncTask(int position, int videoId, String filename,
			ContentResolver cont, ImageView imageView) {
		this.position = position;
		this.videoId = videoId;
		this.filename = filename;
		this.cont = cont;
		this.imageView = imageView;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// The selection is built by appending the integer id, for example "video_id=42".
			Cursor thumbCursor = cont.query(
					MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
					thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "="
							+ videoId, null, null);
			if (thumbCursor != null && thumbCursor.getCount() > 0 && thumbCursor.moveToFirst()) {
				String thumbPath = thumbCursor.getString(thumbCursor
						.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				// Closed before the second query, so only one cursor is open at a time.
				thumbCursor.close();
	
				// The thumbnail path is parsed as a Uri, queried for its data column, and used for
				// display.
				Uri thumbUri = Uri.parse(thumbPath);
				String[] proj = { MediaStore.Images.Media.DATA };
	
				Cursor imageCursor = cont.query(thumbUri, proj, null, null, null);
				if (imageCursor != null) {
				
					imageCursor.moveToFirst();
					String path = imageCursor.getString(0);
					imageCursor.close();
					
					// A path the store reports but that is missing on disk falls back to a
					// thumbnail built from the video file.
					if (!(new File(path).exists())) {
						try{
						final Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(
								filename, MediaStore.Video.Thumbnails.MICRO_KIND);
						if (bmThumbnail != null) {
							bitmap = bmThumbnail;
						}
						else {
							Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
							if (VideoList.istanza.errorfiles == null) {
								VideoList.istanza.errorfiles = new Vector<Integer>();								
							}
							VideoList.istanza.errorfiles.add(new Integer(position));
							resource = R.drawable.video_error;
						}
						}
						catch(Exception ex1) {
							Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
							if (VideoList.istanza.errorfiles == null) {
								VideoList.istanza.errorfiles = new Vector<Integer>();								
							}
							VideoList.istanza.errorfiles.add(new Integer(position));
		
							resource = R.drawable.video_error;
							ex1.printStackTrace();
						}
					} else {
						Log.i("ThumbPath: ", thumbPath);
						// The image is loaded from thumbUri, not from path.
						uri = thumbUri;
	
					}
				} else {
					try{
					final Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(
							filename, MediaStore.Video.Thumbnails.MICRO_KIND);
					if (bmThumbnail != null) {
						bitmap = bmThumbnail;
					}
					else {
						Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
						if (VideoList.istanza.errorfiles == null) {
							VideoList.istanza.errorfiles = new Vector<Integer>();								
						}
						VideoList.istanza.errorfiles.add(new Integer(position));
						resource = R.drawable.video_error;
					}
					}
					catch(Exception ex1) {
						Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
						if (VideoList.istanza.errorfiles == null) {
							VideoList.istanza.errorfiles = new Vector<Integer>();								
						}
						VideoList.istanza.errorfiles.add(new Integer(position));

						resource = R.drawable.video_error;
						ex1.printStackTrace();
					}
				}
			} else {
				// Closes the empty cursor before the fallback.
				if (thumbCursor != null) thumbCursor.close();
				try{
				final Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(
						filename, MediaStore.Video.Thumbnails.MICRO_KIND);
				if (bmThumbnail != null) {
					bitmap = bmThumbnail;
				}
				else {
					Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
					if (VideoList.istanza.errorfiles == null) {
						VideoList.istanza.errorfiles = new Vector<Integer>();								
					}
					VideoList.istanza.errorfiles.add(new Integer(position));
					resource = R.drawable.video_error;
				}
				}
				catch(Exception ex1) {
					Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
					if (VideoList.istanza.errorfiles == null) {
						VideoList.istanza.errorfiles = new Vector<Integer>();								
					}
					VideoList.istanza.errorfiles.add(new Integer(position));
					resource = R.drawable.video_error;
					ex1.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any exception in the lookup chain above ends here and falls back to building the
			// thumbnail from the video file.
			try{
			Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(filename,
					MediaStore.Video.Thumbnails.MICRO_KIND);
			if (bmThumbnail != null) {
				bitmap = bmThumbnail;
			}
			else {
				Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
				if (VideoList.istanza.errorfiles == null) {
					VideoList.istanza.errorfiles = new Vector<Integer>();								
				}
				VideoList.istanza.errorfiles.add(new Integer(position));
				resource = R.drawable.video_error;
			}
			}
			catch(Exception ex1) {
				Log.i("BackgroundVideoPlayer", "Error thumb " + filename);
				if (VideoList.istanza.errorfiles == null) {
					VideoList.istanza.errorfiles = new Vector<Integer>();								
				}
				VideoList.istanza.errorfiles.add(new Integer(position));
				resource = R.drawable.video_error;

				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Priority is bitmap, then uri, then resource; if none is set, the view keeps whatever it
		// showed before.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (uri != null) {
			imageView.setImageURI(uri);
		} else if (resource != 0) {
			imageView.setImageResource(resource);
		}
	}
}
