/*
 * Checks the order of play of the list service on a fixed four-row cursor. It covers next and
 * previous wrapping, repeat, random draws with their history, skipping of error files, and played
 * ids saved on destroy.
 */
package it.nordavik.videoplayer;

import static org.junit.Assert.*;

import android.database.MatrixCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListServiceTest {
	VideoListService s;

	@Before
	public void setUp() throws Exception {
		Host.setUp(null);
		s = service();
	}

	// A list of four videos with ids 1 to 4.
	static VideoListService service() {
		VideoListService s = Robolectric.buildService(VideoListService.class).create().get();
		// Row i has _id i+1, so position 2 maps to id 3.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "_display_name" });
		for (int i = 0; i < 4; i++) c.addRow(new Object[] { i + 1, "/v" + i + ".mp4", "v" + i });
		// The cursor is set directly, so no media query is needed.
		s.videoCursor = c;
		return s;
	}

	List<Integer> draw(int n) {
		List<Integer> drawn = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) drawn.add(s.getNext());
		return drawn;
	}

	@Test
	public void nextAndPreviousWrapAndRepeatKeepsTheItem() {
		s.position = 3;
		// From the last position, 3, next wraps to 0, and previous from 0 wraps back to 3.
		assertEquals(0, s.getNext());
		assertEquals(3, s.getPrevius());
		assertEquals("v3", s.getTitle());
		s.repeat = true;
		assertEquals(3, s.getNext());
		assertEquals(3, s.getPrevius());
	}

	@Test
	public void randomDrawsEachItemOnceAndPreviousNextReplayTheHistory() {
		s.random = true;
		List<Integer> drawn = draw(4);
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(drawn));
		// After draws d0 to d3, previous steps back to d2 and then d1; next then replays d2 and d3
		// from the history instead of drawing anew.
		assertEquals((int) drawn.get(2), s.getPrevius());
		assertEquals((int) drawn.get(1), s.getPrevius());
		assertEquals((int) drawn.get(2), s.getNext());
		assertEquals((int) drawn.get(3), s.getNext());
	}

	@Test
	public void errorFilesAreSkipped() {
		s.errorfiles.add(1);
		// With index 1 marked, the expected next is 2; with every index marked, it falls back to
		// 0.
		assertEquals(2, s.getNext());
		s.errorfiles.addAll(Arrays.asList(0, 2, 3));
		assertEquals(0, s.getNext());
	}

	@Test
	public void theHistoryIsStoredOnDestroyAndNotDrawnAgain() {
		Host.store("noplay_last_played", "S");
		s.random = true;
		s.position = 2;
		draw(1);
		// With noplay_last_played on, destroy must record id 3, the _id of starting position 2, as
		// played, so a new service's random order leaves out index 2.
		s.onDestroy();
		assertTrue(new DatabaseHelper(RuntimeEnvironment.getApplication()).isPlayed(3));
		s = service();
		s.prepareRandom();
		assertEquals(Arrays.asList(0, 1, 3), s.randomVector);
	}
}
