/*
 * Opens the playlist search screen with a stored search term and checks the rows it lists: the
 * song counts, the second line of text and the pictures. It also checks that the last row loads
 * the next page.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistListTest {
	@Before
	public void setUp() throws Exception {
		setUpMedia();
	}

	static Activity open(String search) {
		// The term is stored before the activity is built, and idle() runs before returning, so
		// the tests see the loaded rows.
		store("YoutubePlaylistSearch", search);
		Activity a = Robolectric.buildActivity(PlaylistList.class).setup().get();
		idle();
		return a;
	}

	static String text(Activity a, int row, int id) {
		return ((TextView) view(a, row).findViewById(id)).getText().toString();
	}

	@Test
	public void itListsThePlaylistsFoundWithCountsAndPictures() {
		Activity a = open("guitar");
		assertEquals(2, rows(a));
		assertEquals("Guitar lessons", row(a, 0));
		assertEquals("Songs: 3", text(a, 0, R.id.Songs));
		assertEquals("Strings School", text(a, 0, R.id.Albums));
		ImageView picture = (ImageView) view(a, 0).findViewById(R.id.imageView2);
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertEquals("Next", row(a, 1));
	}

	@Test
	public void theNextRowLoadsTheNextPage() {
		Activity a = open("party mix");
		// Fifty results plus the closing "Next" row make 51, so "Next" sits at index 50; the next
		// page holds three results plus its own "Next", hence 4.
		assertEquals(51, rows(a));
		assertEquals("Party mix 50", row(a, 49));
		tap(a, 50);
		assertEquals(4, rows(a));
		assertEquals("Party mix 51", row(a, 0));
		assertEquals("Party mix 53", row(a, 2));
	}
}
