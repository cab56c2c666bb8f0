/*
 * Lists every folder that holds a video known to the media store, after a leading "all videos"
 * row, and opens VideoList for the chosen entry. onCreate reads all video paths sorted by path and
 * keeps each parent folder's name once. It hands that vector to the inner adapter, which reads it
 * for both the row count and the row labels. The choice is not put in the intent: onItemClick
 * writes it as DatabaseHelper values (Tipo, filterFolder, doSearch) before starting VideoList. The
 * static istanza gives other screens the live instance; it is set at the end of onCreate and
 * cleared in onDestroy.
 */
package it.nordavik.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adsdk.sdk.banner.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

/**
* This is present all folder where there are media files.
*	
*
*/
public class FolderList extends Activity implements
		AdapterView.OnItemClickListener {
	
	public static FolderList istanza = null;	// Current instance
	private AdView adView;	// AdView
	
	/**
	 * Holds bare folder names, not full paths, so two directories with the same name become one
	 * row and one filter value.
	 */
	Vector<String> folders = null;	//Vector with folders
	/**
	 * Also read by the adapter to find the visible range when it trims its row cache.
	 */
	ListView l = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Stays null if the query throws, and the loop below then adds nothing, so the list shows
		// only the "all videos" row.
		Cursor cur = null;
		try {
			String[] proj = new String[] { MediaStore.Video.VideoColumns.DATA };
			cur = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null,
					null, MediaStore.Video.VideoColumns.DATA);
		}
		catch (IllegalStateException igex) {}
		
		folders = new Vector<String>();
		// The rows come sorted by path, so videos of one folder are adjacent, but contains still
		// checks the whole vector for every row.
		for (int i = 0; cur != null && i < cur.getCount(); i++) {
			cur.moveToPosition(i);
			if (cur.getString(0) != null) {
				File f = new File(cur.getString(0));
				if (f != null && f.getParentFile() != null) {
					String folder = f.getParentFile().getName();
					if (!folders.contains(folder)) {
						folders.add(folder);
					}
				}
			}
		}
		if (cur != null) cur.close();
		l = (ListView) findViewById(R.id.listView1);
		l.setAdapter(new MainListAdapter(getApplicationContext()));
		l.setOnItemClickListener(this);
		l.setFastScrollEnabled(true);
		
		adView = (AdView) findViewById(R.id.adView);
		showBanner(getApplicationContext(), adView);
		istanza = this;

	}

	/**
	 * Shows the banner unless ads are off for today or this device is listed; VideoList uses it
	 * too.
	 */
	static void showBanner(Context context, AdView adView) {
		// Ads stay off only on the day they were turned off. For example, a stored "14" read on
		// the 15th is deleted and the banner returns.
		DatabaseHelper db = new DatabaseHelper(context);
		String v = db.getValue("noAds");
		if (v != null && !v.equals("")) {
			// The stored value is the day of month on which ads were disabled
			int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			// A value that fails to parse leaves 0, which never matches a day of month (1 to 31),
			// so that value is always deleted.
			int dayAds = 0;
			try {
				dayAds = Integer.parseInt(v);
			} catch (NumberFormatException e) {
			}
			if (dayAds != day) {
				db.deleteValue("noAds");
			}
		}
		// Read again so that a deletion above takes effect here.
		v = db.getValue("noAds");
		String android_id = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Vector<String> quali = new Vector<String>();
		// Devices that never show ads
		quali.add("bb199666c79a1fd3");							
		// A listed device id forces a non-null value, which takes the hidden-banner branch below.
		if (quali.contains(android_id)) {
			v = "S";
		}
		// Null means no ad suppression is in force, so the banner is set up; any other value hides
		// the view entirely.
		if (v == null) {
			adView.setAdspaceHeight(50); // sets the height of the ads
			adView.setAdListener(new VideoAdListener(adView,
					context));

		} else {
			adView.setVisibility(View.GONE);
		}
		db.close();
	}

	/**
	 * Row 0 is the "all videos" entry; row n shows folder folders.get(n - 1).
	 */
	public class MainListAdapter extends BaseAdapter {

		Context vContext = null;
		// Needed to reuse view
		private HashMap<String, View> mHashedItems = new HashMap<String, View>();

		public MainListAdapter(Context c) {
			vContext = c;
		}

		@Override
		public int getCount() {
			// The extra row is the "all videos" entry at position 0.
			return folders == null ? 0 : folders.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Return the cached row view, creating it and its neighbours when missing
		public View getView(int position, View convertView, ViewGroup parent) {
			int cache = 20;						// Number of element to put into cache
			
			// Only the two keys exactly 20 rows outside the visible range are evicted. For
			// example, with rows 30 to 40 visible, keys "10" and "60" go.
			mHashedItems.remove(""+(l.getFirstVisiblePosition()-cache));
			mHashedItems.remove(""+(l.getLastVisiblePosition()+cache));

			String key = Integer.toString(position);
			// Keys are positions as strings; convertView is never reused, and every row is
			// inflated through createView.
			View listItemRow = mHashedItems.get(key);
			View item = null;

			if (listItemRow == null) {
				listItemRow = createView(position, convertView, parent);
				mHashedItems.put(key, listItemRow);
			} else {
				return listItemRow;
			}
			// On a miss, rows up to 19 away on each side are also built. From position 5 that
			// means 6 to 24 (capped by getCount) and 4 down to 1. Row 0 is never built ahead, so
			// it is built only when asked for directly.
			for (int i = 1; i < cache; i++) {
				if (position + i < getCount()
						&& mHashedItems.get("" + (position + i)) == null) {
					item = createView(position + i, convertView, parent);
					mHashedItems.put("" + (position + i), item);
				}

				if (position - i > 0
						&& mHashedItems.get("" + (position - i)) == null) {
					item = createView(position - i, convertView, parent);
					mHashedItems.put("" + (position - i), item);

				}
			}
			return listItemRow;

		}

		/**
		 * Always inflates a new row; getView decides when this happens.
		 */
		public View createView(int position, View convertView, ViewGroup parent) {
			View listItemRow = LayoutInflater.from(vContext).inflate(
					R.layout.listitem_artist, parent, false);
			TextView text = (TextView) listItemRow.findViewById(R.id.textView1);
			ImageView image = (ImageView) listItemRow.findViewById(R.id.imageView2);
			TextView songs = (TextView) listItemRow.findViewById(R.id.Songs);
			TextView albums = (TextView) listItemRow.findViewById(R.id.Albums);

			switch (position) {
			case 0:
				text.setText(R.string.all);
				image.setImageResource(R.drawable.play_video);
				songs.setVisibility(View.INVISIBLE);
				albums.setVisibility(View.INVISIBLE);
				break;

			default:
				image.setImageResource(R.drawable.folder);
				songs.setVisibility(View.INVISIBLE);
				albums.setVisibility(View.INVISIBLE);
				// Rows are shifted by one because row 0 is the "all videos" entry.
				text.setText(folders.get(position - 1));

			}

			return listItemRow;
		}
	}

	//Click a folder
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		switch (position) {
		case 0:
			db.putValue("Tipo", "V");
			// An empty filter marks "all videos" to VideoList.
			db.putValue("filterFolder", "");
			db.putValue("doSearch", "S");

			// The values are written and the helper closed before VideoList starts and reads them.
			db.close();
			Intent intent = new Intent(this, VideoList.class);
			startActivity(intent);
			break;
		default:
			db.putValue("Tipo", "V");
			db.putValue("doSearch", "S");
			db.putValue("filterFolder", folders.get(position - 1));
			db.close();
			Intent intent2 = new Intent(this, VideoList.class);
			startActivity(intent2);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add(0, 0, 0, R.string.exitOption);
		item.setShortcut('5', 'x');
		item.setIcon(R.drawable.quit_menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Id 0 is the only item that onCreateOptionsMenu adds.
			case 0:
				// Close activity
				if (VideoService.istanza != null) {
					// Stops playback and the list service, then finishes each open screen through
					// its static instance, before this activity finishes.
					VideoService.istanza.processStopRequest(true);
				}
				if (VideoListService.istanza != null) {
					VideoListService.istanza.stopSelf();
				}
				if (VideoList.istanza != null) {
					VideoList.istanza.finish();
				}
				if (PlaylistList.istanza != null) {
					PlaylistList.istanza.finish();
				}
				if (BiggerPlayer.istanza != null) {
					BiggerPlayer.istanza.finish();
				}
				finish();
				// Kills this process after finish(), so nothing of the app keeps running.
				android.os.Process.killProcess(android.os.Process.myPid());
				return true;

			default:
				return false;
		}

	}

	// Destroy
	public void onDestroy() {
		if (adView != null) {
			adView.release(); // release the resources from the ad
		}
		// Cleared so that other classes no longer reach a destroyed activity.
		istanza = null;
		
		super.onDestroy();
	}


}
