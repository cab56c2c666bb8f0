/*
 * An activity that lists local videos and music, or the result of an online search, and hands a
 * tapped item to VideoListService for playback. onCreate reads the stored settings and starts the
 * list service. onResume then either adopts the cursors the service already holds or calls search,
 * which reads the stored "Tipo" and either queries the media store or starts LoadYoutube, whose
 * result later replaces the cursors. show builds a fresh MainListAdapter over videoCursor, then
 * musicCursor. onItemClick copies the cursors, filters and position into the service, so row n
 * here and service position n are the same item. Settings are DatabaseHelper strings, where "S"
 * means yes.
 */
package it.nordavik.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adsdk.sdk.banner.AdView;

import java.util.HashMap;
import java.util.Vector;

/**
 * The list of items to play: local videos (and music) of a folder, a YouTube search or a YouTube
 * playlist, as the stored "Tipo" says. Row n is VideoListService's position n.
 */
public class VideoList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so the services, the widget and the other screens
	 * can reach the live list.
	 */
	public static VideoList istanza = null;
	public AdView adView;

	/**
	 * Either cursor may be null; the adapter counts a null cursor as zero rows. The service gets
	 * these same references on a tap, so replacing them here does not change what plays until the
	 * next tap.
	 */
	public Cursor videoCursor = null;
	public Cursor musicCursor = null;
	public String filterName = "";
	public String filterFolder = "";
	public String filterFolderMusic = "";
	/**
	 * Shared with VideoListService together with the cursors. search assigns a new vector instead
	 * of clearing this one, so a vector the service still holds is left as it was.
	 */
	public Vector<Integer> errorfiles = new Vector<Integer>();
	/**
	 * When true, local video rows keep the generic icon and no MyAsyncTask is started for them.
	 */
	public boolean noThumb = false;
	/**
	 * When true, a tap sends the item to VideoService by action instead of opening VideoSurface.
	 */
	public boolean startBack = false;

	ListView l = null;
	private TextView nowPlaying;

	/**
	 * Item ids of the options menu; onOptionsItemSelected switches on them.
	 */
	private final int ID_MENU_EXIT = 1;
	private final int ID_MENU_OPTION = 2;
	private final int ID_MENU_SEARCH = 3;
	private final int ID_MENU_SEARCH_PLAYLIST = 4;
	private final int ID_MENU_HOME = 5;
	private final int ID_MENU_BIGGER_PLAYER = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videolist);
		l = (ListView) findViewById(R.id.listView1);
		l.setOnItemClickListener(this);
		l.setFastScrollEnabled(true);
		nowPlaying = (TextView) findViewById(R.id.nowPlaying);
		// The service comes up asynchronously, which is why onResume and onItemClick check
		// VideoListService.istanza for null.
		startService(new Intent(this, VideoListService.class));

		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		// A missing value counts as no: only the exact string "S" turns an option on.
		noThumb = "S".equals(db.getValue("noThumb"));
		startBack = "S".equals(db.getValue("startBack"));
		readFilters(db);
		String open = db.getValue("videolist_open");
		db.close();

		adView = (AdView) findViewById(R.id.adView);
		FolderList.showBanner(getApplicationContext(), adView);
		// From here on, LoadYoutube and the other screens can reach this instance.
		istanza = this;
		// From the launcher the folder list comes first, unless the options ask for this list.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && !"S".equals(open)) {
			startActivity(new Intent(this, FolderList.class));
		}
	}

	private void readFilters(DatabaseHelper db) {
		// Null stored values become empty strings. query reads an empty folder as no filter, and
		// search reads an empty music folder as no music.
		filterName = notNull(db.getValue("filterName"));
		filterFolder = notNull(db.getValue("filterFolder"));
		filterFolderMusic = notNull(db.getValue("filterFolderMusic"));
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	protected void onResume() {
		super.onResume();
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		// Some other code sets "S" here when it wants a new search; that request wins over
		// whatever the service is playing.
		boolean doSearch = "S".equals(db.getValue("doSearch"));
		db.close();
		VideoListService s = VideoListService.istanza;
		if (!doSearch && s != null && (s.videoCursor != null || s.musicCursor != null)) {
			// Show what the list service plays, when it is not already shown.
			if (s.videoCursor != videoCursor || s.musicCursor != musicCursor) {
				videoCursor = s.videoCursor;
				musicCursor = s.musicCursor;
				filterName = s.filterName;
				filterFolder = s.filterFolder;
				filterFolderMusic = s.filterFolderMusic;
				errorfiles = s.errorfiles;
				show();
			}
		} else if (doSearch || (videoCursor == null && musicCursor == null)) {
			search();
		}
	}

	/**
	 * Builds the list anew from the stored "Tipo": "V" local media, "Y" a YouTube search, "P" a
	 * YouTube playlist.
	 */
	void search() {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		// Cleared at once, so a later onResume does not search again.
		db.putValue("doSearch", "N");
		String tipo = db.getValue("Tipo");
		String playlistId = db.getValue("YoutubePlaylistId");
		readFilters(db);
		db.close();
		errorfiles = new Vector<Integer>();
		if ("Y".equals(tipo)) {
			// The search text is filterName. The work runs off the UI thread, and the list changes
			// only when LoadYoutube delivers a cursor.
			new LoadYoutube(getApplicationContext(), tipo, filterName).execute();
		} else if ("P".equals(tipo)) {
			new LoadYoutube(getApplicationContext(), tipo, notNull(playlistId)).execute();
		} else {
			String[] videoProj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION };
			String[] musicProj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.DURATION };
			videoCursor = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProj, filterFolder);
			// Music is queried only when a music folder is set. An empty value means no music
			// rows, whereas the video query with an empty folder returns every video.
			musicCursor = filterFolderMusic.length() == 0 ? null
					: query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicProj, filterFolderMusic);
			show();
		}
	}

	// The files whose folder is named folder; all of them when folder is empty.
	private Cursor query(Uri uri, String[] proj, String folder) {
		String where = null;
		String[] args = null;
		// With folder Holidays, LIKE "%/Holidays/%" keeps files under any Holidays folder, and NOT
		// LIKE "%/Holidays/%/%" drops those in its subfolders. So /sdcard/Holidays/beach.mp4 is
		// kept and /sdcard/Holidays/old/a.mp4 is not.
		if (folder.length() > 0) {
			where = MediaStore.MediaColumns.DATA + " LIKE ? AND " + MediaStore.MediaColumns.DATA + " NOT LIKE ?";
			args = new String[] { "%/" + folder + "/%", "%/" + folder + "/%/%" };
		}
		// Results are sorted by path, so the files of one folder stay together.
		return getContentResolver().query(uri, proj, where, args, MediaStore.MediaColumns.DATA);
	}

	void show() {
		// A new adapter drops the rows cached from the previous cursors.
		l.setAdapter(new MainListAdapter(this));
		updateDisplay();
	}

	/**
	 * Static, so the task holds no reference to an activity; it reaches the live list through
	 * istanza when it finishes.
	 */
	private static class LoadYoutube extends AsyncTask<Void, Void, Cursor> {
		Context con;
		String tipo;
		String search;

		LoadYoutube(Context con, String tipo, String search) {
			this.con = con;
			this.tipo = tipo;
			this.search = search;
		}

		@Override
		protected Cursor doInBackground(Void... arg) {
			Youtube yt = new Youtube(con);
			// For tipo "P" the text is treated as a playlist id; otherwise it is search text.
			return "P".equals(tipo) ? yt.createCursorPlaylist(search, 1) : yt.createCursor(search, 1);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			// A failed search keeps the list that is shown; a closed screen drops the result.
			if (c != null && istanza != null) {
				istanza.videoCursor = c;
				istanza.musicCursor = null;
				istanza.show();
			}
		}
	}

	/**
	 * Video rows first, then music rows; rows are built once and kept by position.
	 */
	public class MainListAdapter extends BaseAdapter {
		Context vContext = null;
		/**
		 * Each position's row is built once and returned again, ignoring convertView, so the
		 * images loaded later into a row's ImageView land on the row shown at that position.
		 */
		private HashMap<Integer, View> mHashedItems = new HashMap<Integer, View>();

		public MainListAdapter(Context c) {
			vContext = c;
		}

		private int videoCount() {
			return videoCursor == null ? 0 : videoCursor.getCount();
		}

		@Override
		public int getCount() {
			return videoCount() + (musicCursor == null ? 0 : musicCursor.getCount());
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View listItemRow = mHashedItems.get(position);
			if (listItemRow == null) {
				listItemRow = createView(position, parent);
				mHashedItems.put(position, listItemRow);
			}
			return listItemRow;
		}

		public View createView(int position, ViewGroup parent) {
			View listItemRow = LayoutInflater.from(vContext).inflate(R.layout.listitem_artist, parent, false);
			TextView text = (TextView) listItemRow.findViewById(R.id.textView1);
			ImageView image = (ImageView) listItemRow.findViewById(R.id.imageView2);
			TextView second = (TextView) listItemRow.findViewById(R.id.Songs);
			listItemRow.findViewById(R.id.Albums).setVisibility(View.GONE);

			// Positions below videoCount are video rows, and the rest index musicCursor after
			// subtracting videoCount: with 2 videos and 3 songs, position 3 is song 1.
			if (position < videoCount()) {
				videoCursor.moveToPosition(position);
				text.setText(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
				image.setImageResource(R.drawable.play_video);
				// Only cursors with a "Thumb" column are treated as online results; getColumnIndex
				// gives -1 on media store cursors.
				int thumb = videoCursor.getColumnIndex("Thumb");
				if (thumb >= 0) {
					// A YouTube row: its author and its picture from the web.
					second.setText(videoCursor.getString(videoCursor.getColumnIndexOrThrow("artist")));
					PlaylistList.ThumbnailURLHolder holder = new PlaylistList.ThumbnailURLHolder();
					holder.con = vContext;
					holder.thumbnail = image;
					holder.url = videoCursor.getString(thumb);
					new PlaylistList.ThumbnailURLTask(holder).execute();
				} else {
					long ms = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
					// The duration in ms is shown as minutes:seconds; 125000 gives "02:05".
					second.setText(String.format("%02d:%02d", ms / 60000, ms / 1000 % 60));
					if (!noThumb) {
						new MyAsyncTask(position,
								videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)),
								videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)),
								getContentResolver(), image).execute();
					}
				}
			} else {
				musicCursor.moveToPosition(position - videoCount());
				text.setText(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
				second.setText(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
				image.setImageResource(R.drawable.media_cdrom_audio);
			}
			return listItemRow;
		}
	}

	// Click an item: the list goes to VideoListService, then it plays on the surface or in the
	// background.
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap before the service exists does nothing.
		VideoListService s = VideoListService.istanza;
		if (s == null) return;
		// The service takes the same cursor objects, so its position n is this list's row n.
		s.videoCursor = videoCursor;
		s.musicCursor = musicCursor;
		s.filterName = filterName;
		s.filterFolder = filterFolder;
		s.filterFolderMusic = filterFolderMusic;
		s.errorfiles = errorfiles;
		s.position = position;
		// With startBack, the intent is addressed by action and limited to this package.
		Intent intent = startBack ? new Intent(VideoService.ACTION_URL).setPackage(getPackageName()) : new Intent(this, VideoSurface.class);
		// getPath and getTitle are read after position is set, so they describe the tapped row.
		intent.putExtra("path", s.getPath());
		intent.putExtra("title", s.getTitle());
		if (startBack) startService(intent);
		else startActivity(intent);
	}

	public void updateSong() {
		updateDisplay();
	}

	// Shows the item playing; from the UI thread only.
	public void updateDisplay() {
		if (VideoService.istanza != null && VideoListService.istanza != null) {
			nowPlaying.setText(VideoListService.istanza.getTitle());
			// The checked row is the service's position, which matches this list only while the
			// service holds this list's cursors.
			l.setItemChecked(VideoListService.istanza.position, true);
		}
	}

	/**
	 * Lets code on other threads ask for updateDisplay.
	 */
	public void updateDisplayThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateDisplay();
			}
		});
	}

	public void playerStop() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the title is cleared; the checked row stays.
				nowPlaying.setText("");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ID_MENU_HOME, 0, R.string.home).setIcon(R.drawable.home_menu);
		menu.add(0, ID_MENU_SEARCH, 0, R.string.search);
		menu.add(0, ID_MENU_SEARCH_PLAYLIST, 0, R.string.search_playlist);
		menu.add(0, ID_MENU_OPTION, 0, R.string.option).setIcon(R.drawable.option_menu);
		menu.add(0, ID_MENU_BIGGER_PLAYER, 0, R.string.carmode).setIcon(R.drawable.car_menu);
		MenuItem item = menu.add(0, ID_MENU_EXIT, 0, R.string.exitOption);
		item.setIcon(R.drawable.quit_menu);
		item.setShortcut('5', 'x');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ID_MENU_EXIT:
			BiggerPlayer.altAll();
			finish();
			return true;
		case ID_MENU_HOME:
			startActivity(new Intent(this, FolderList.class));
			return true;
		case ID_MENU_OPTION:
			startActivity(new Intent(this, Option.class));
			return true;
		case ID_MENU_BIGGER_PLAYER:
			startActivity(new Intent(this, BiggerPlayer.class));
			return true;
		case ID_MENU_SEARCH:
		case ID_MENU_SEARCH_PLAYLIST:
			// Both searches share one dialog; the id decides its title and what OK stores.
			askSearch(item.getItemId());
			return true;
		default:
			return false;
		}
	}

	// Asks for the text of a search; an empty text does nothing.
	private void askSearch(final int id) {
		final EditText input = new EditText(this);
		input.setSingleLine();
		new AlertDialog.Builder(this)
				.setTitle(id == ID_MENU_SEARCH ? R.string.search : R.string.search_playlist)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() == 0) return;
						DatabaseHelper db = new DatabaseHelper(getApplicationContext());
						if (id == ID_MENU_SEARCH) {
							db.putValue("filterName", text);
							db.putValue("Tipo", "Y");
							// search reads back the values stored here, so they are written and
							// the database closed before it runs.
							db.putValue("doSearch", "S");
							db.close();
							search();
						} else {
							// A playlist search only stores the text and the type, then opens
							// PlaylistList.
							db.putValue("YoutubePlaylistSearch", text);
							db.putValue("Tipo", "P");
							db.close();
							startActivity(new Intent(VideoList.this, PlaylistList.class));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.release();
		}
		// The static is cleared only if it still points here, so a newer VideoList created before
		// this one is destroyed stays reachable.
		if (istanza == this) {
			istanza = null;
		}
		super.onDestroy();
	}
}
