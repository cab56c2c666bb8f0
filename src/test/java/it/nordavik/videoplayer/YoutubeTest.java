/*
 * Tests Youtube's web readers against the local WebServices server, using a fresh Youtube built on
 * the application after Host.setUp(null). Search results are read back as a Cursor, and album and
 * artist pictures are fetched and then found again through ImageManager.
 */
package it.nordavik.videoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Youtube's readers of the web services, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
	Youtube yt;

	@Before
	public void setUp() throws Exception {
		Host.setUp(null);
		yt = new Youtube(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aSearchListsTheMatchingVideosFromTheStartIndex() {
		// The second argument is the start index: from 1 both matches come back, and from 2 only
		// the second one does.
		Cursor c = yt.createCursor("guitar lesson", 1);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("guit01", c.getString(c.getColumnIndex("_id")));
		assertEquals("Guitar lesson one", c.getString(c.getColumnIndex("_display_name")));
		assertEquals(420000, c.getInt(c.getColumnIndex("duration")));
		assertEquals("Strings School", c.getString(c.getColumnIndex("artist")));
		assertEquals("http://i.ytimg.com/vi/guit01/default.jpg", c.getString(c.getColumnIndex("Thumb")));
		c = yt.createCursor("guitar lesson", 2);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Guitar lesson two", c.getString(c.getColumnIndex("_display_name")));
		assertEquals(0, yt.createCursor("violin", 1).getCount());
	}

	@Test
	public void albumAndArtistPicturesComeFromLastFmAndAreCached() {
		Bitmap album = yt.getUriFromAlbumName("The Lanterns", "Night Roads");
		// 126 and 64 are the server's "large" and "medium" last.fm sizes, which are the ones
		// picked for album and artist pictures.
		assertEquals(126, album.getWidth());
		// The album's cache key is the artist and album run together with no separator.
		assertTrue(new ImageManager(null, "The LanternsNight Roads").fileExists());
		assertEquals(64, yt.getUriFromArtistName("Mara Kell").getWidth());
		assertTrue(new ImageManager(null, "Mara Kell").fileExists());
		assertNull(yt.getUriFromAlbumName("Nobody", "Nothing"));
		// An artist of "<unknown>" gives no picture, even for a known album.
		assertNull(yt.getUriFromAlbumName("<unknown>", "Night Roads"));
	}

	@Test
	public void offlineNoPictureIsFetched() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and none listed, the picture lookup gives null.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		assertNull(yt.getUriFromArtistName("The Lanterns"));
	}
}
