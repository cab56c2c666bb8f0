// Stand-in for Android's media store (authority "media"): it scans the device's external storage
// and answers queries on the external video, audio and video-thumbnail tables with SQLite.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	public static final List<String> VIDEO = Arrays.asList(".mp4", ".3gp", ".mkv", ".avi", ".webm");
	static final List<String> AUDIO = Arrays.asList(".mp3", ".ogg", ".m4a", ".wav");
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
				+ " title TEXT, duration INTEGER)");
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
				+ " title TEXT, duration INTEGER, artist TEXT, album TEXT, album_id INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String table = table(uri);
		if (!table.equals("thumbnails")) {
			forget("video");
			forget("audio");
			// Every query on video or audio rescans external storage first, unlike Android's media
			// store, which does not scan storage on each query.
			scan(Environment.getExternalStorageDirectory());
		}
		Cursor c = db.query(table, projection, selection, args, null, null, sort);
		c.getCount();
		return c;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 3 && path.get(0).equals("external")) {
			if (path.get(2).equals("thumbnails")) return "thumbnails";
			if (path.get(2).equals("media") && (path.get(1).equals("video") || path.get(1).equals("audio")))
				return path.get(1);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	// Drops the rows of files that are gone.
	private void forget(String table) {
		Cursor c = db.query(table, new String[] { "_data" }, null, null, null, null, null);
		while (c.moveToNext()) {
			if (!new File(c.getString(0)).exists()) db.delete(table, "_data = ?", new String[] { c.getString(0) });
		}
		c.close();
	}

	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String ext = dot <= 0 ? "" : name.substring(dot).toLowerCase();
			if (f.isDirectory()) {
				scan(f);
			} else if ((VIDEO.contains(ext) || AUDIO.contains(ext)) && !known(f)) {
				ContentValues v = new ContentValues();
				v.put("_data", f.getPath());
				v.put("_display_name", name);
				v.put("title", name.substring(0, dot));
				v.put("duration", duration(f));
				if (VIDEO.contains(ext)) {
					db.insert("video", null, v);
				} else {
					// Music lies in .../Artist/Album/track.
					File album = f.getParentFile();
					// Artist and album come from folder names here, whereas Android's media store
					// reads them from the file's own tags.
					String artist = album.getParentFile() == null ? "<unknown>" : album.getParentFile().getName();
					v.put("artist", artist);
					v.put("album", album.getName());
					v.put("album_id", albumId(artist, album.getName()));
					db.insert("audio", null, v);
				}
			}
		}
	}

	private boolean known(File f) {
		return DatabaseUtils.longForQuery(db,
				"SELECT (SELECT count(*) FROM video WHERE _data = ?) + (SELECT count(*) FROM audio WHERE _data = ?)",
				new String[] { f.getPath(), f.getPath() }) > 0;
	}

	private long albumId(String artist, String album) {
		Cursor c = db.rawQuery("SELECT album_id FROM audio WHERE artist = ? AND album = ?", new String[] { artist, album });
		long id = c.moveToFirst() ? c.getLong(0)
				: DatabaseUtils.longForQuery(db, "SELECT ifnull(max(album_id), 0) + 1 FROM audio", null);
		c.close();
		return id;
	}

	// The length that the file's own metadata gives, 0 for a file that can't be read.
	private static long duration(File f) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(f.getPath());
			String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? 0 : Long.parseLong(d);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				r.release();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type, and insert, delete and update below change nothing, unlike Android's
		// media store, which answers types and changes rows.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
