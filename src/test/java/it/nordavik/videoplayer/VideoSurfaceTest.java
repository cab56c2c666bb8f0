/*
 * Robolectric tests of the VideoSurface player. Each test reaches it by tapping a row of the
 * "Holidays" VideoList and checks it through its controller view, its text fields and the
 * VideoService.istanza singleton, whose player and state the tests poll with waitFor. Row 0 plays
 * beach.mp4 and row 1 plays sea.mp4, so skips are checked by file name. The list field is filled
 * when the list opens, and the menu test reads it again.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceTest {
	ActivityController<VideoList> list;

	@Before
	public void setUp() throws Exception {
		setUpMedia();
	}

	// Plays row of the Holidays list (and the album after it) on the surface.
	VideoSurface play(int row) {
		// Row 2 is a Night Roads track, which this setting adds after the Holidays videos, so it
		// is stored before the list opens.
		store("filterFolderMusic", "Night Roads");
		list = list("Holidays");
		tap(list.get(), row);
		VideoSurface v = (VideoSurface) next(list).get();
		assertTrue(playing());
		return v;
	}

	static void touch(VideoSurface v, float x, float y) {
		// x and y are fractions of the layout's size, so 0.9 on a 480-pixel-wide layout lands at
		// 432; only an ACTION_UP is sent.
		v.l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.l.getWidth() * x, v.l.getHeight() * y, 0));
		idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String playingName() {
		// Waiting for Playing lets a skip finish before datasource is read; ".../sea.mp4" gives
		// "sea.mp4", and a path with no '/' is returned whole.
		waitFor(() -> VideoService.istanza.mState == VideoService.State.Playing);
		return VideoService.istanza.datasource.substring(VideoService.istanza.datasource.lastIndexOf('/') + 1);
	}

	@Test
	public void theControllerPlaysPausesSeeksAndChangesTheItem() {
		VideoSurface v = play(0);
		VideoControllerView c = v.mController;
		// After five untouched seconds the controller must be hidden, and its clock reads 00:05 of
		// the 02:00 item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(c.isShowing());
		touch(v, 0.5f, 0.5f);
		assertTrue(c.isShowing());
		assertEquals("00:05", text(c, R.id.time_current));
		assertEquals("02:00", text(c, R.id.time));
		c.findViewById(R.id.pause).performClick();
		assertFalse(VideoService.istanza.mPlayer.isPlaying());
		c.findViewById(R.id.pause).performClick();
		assertTrue(VideoService.istanza.mPlayer.isPlaying());
		SeekBar bar = (SeekBar) c.findViewById(R.id.mediacontroller_progress);
		// Progress 500 from the user must seek to at least 60 000 ms, which is half of the 120 000
		// ms item.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		assertTrue(waitFor(() -> VideoService.istanza.mPlayer.getCurrentPosition() >= 60000));
		c.findViewById(R.id.next).performClick();
		assertEquals("sea.mp4", playingName());
		c.findViewById(R.id.prev).performClick();
		assertEquals("beach.mp4", playingName());
		// A tap while the controller shows hides it; the next tap shows it again, and it must then
		// hide itself within 4 idle seconds.
		touch(v, 0.5f, 0.5f);
		assertFalse(c.isShowing());
		touch(v, 0.5f, 0.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(c.isShowing());
	}

	@Test
	public void edgeTapsGoToThePreviousAndNextItem() {
		VideoSurface v = play(0);
		// Taps at 90% and 10% of the width skip forward and back without showing the controller.
		touch(v, 0.9f, 0.3f);
		assertEquals("sea.mp4", playingName());
		touch(v, 0.1f, 0.3f);
		assertEquals("beach.mp4", playingName());
		assertFalse(v.mController.isShowing());
	}

	@Test
	public void theTitleShowsForFourUpdates() {
		VideoSurface v = play(1);
		// Four updateSong calls keep sea.mp4 visible as the title, and the fifth call hides it.
		for (int i = 0; i < 4; i++) {
			v.updateSong();
			assertEquals(View.VISIBLE, v.txtTitle.getVisibility());
			assertEquals("sea.mp4", v.txtTitle.getText().toString());
		}
		v.updateSong();
		assertEquals(View.INVISIBLE, v.txtTitle.getVisibility());
	}

	@Test
	public void musicShowsTitleAlbumArtistAndTime() {
		VideoSurface v = play(2);
		// After 65 idle seconds the time field reads 01:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		v.updateSong();
		assertEquals("Lights", v.txtTitle.getText().toString());
		assertEquals("Night Roads", v.album.getText().toString());
		assertEquals("The Lanterns", v.artist.getText().toString());
		assertEquals("01:05", v.txtSize.getText().toString());
		assertEquals(View.VISIBLE, v.artist.getVisibility());
		assertEquals(View.VISIBLE, v.thumb.getVisibility());
	}

	@Test
	public void losingTheSurfaceKeepsPlaybackGoing() {
		VideoSurface v = play(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		MediaPlayer before = VideoService.istanza.mPlayer;
		// After losing the surface, the service must run a new MediaPlayer from at least the 10 s
		// already reached, with no holder and the same item.
		surface(v, false);
		assertTrue(waitFor(() -> VideoService.istanza.mPlayer != before && VideoService.istanza.mPlayer != null
				&& VideoService.istanza.mPlayer.isPlaying() && VideoService.istanza.mPlayer.getCurrentPosition() >= 10000));
		assertNull(VideoService.istanza.holder);
		assertTrue(VideoService.istanza.datasource.endsWith("sea.mp4"));
	}

	@Test
	public void backOnTheScreenItGoesOnWithTheItemSkippedTo() {
		list = list("Holidays");
		tap(list.get(), 0);
		ActivityController<? extends Activity> c = next(list);
		VideoSurface v = (VideoSurface) c.get();
		assertTrue(playing());
		v.mController.findViewById(R.id.next).performClick();
		assertEquals("sea.mp4", playingName());
		MediaPlayer before = VideoService.istanza.mPlayer;
		// The activity is paused and stopped before the surface goes; after restart and a new
		// surface, sea.mp4, reached by the skip, must still be playing.
		c.pause().stop();
		surface(v, false);
		assertTrue(waitFor(() -> VideoService.istanza.mPlayer != before && VideoService.istanza.mPlayer != null
				&& VideoService.istanza.mPlayer.isPlaying()));
		c.restart().resume();
		surface(v, true);
		idle();
		assertEquals("sea.mp4", playingName());
	}

	@Test
	public void aWideVideoFitsTheWidthOfAPortraitScreen() {
		VideoSurface v = play(0);
		MediaPlayer mp = VideoService.istanza.mPlayer;
		// The video size is set on the shadow by reflection and onPrepared is called by hand, so
		// the layout is worked out for 1280x720.
		ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 1280);
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 720);
		VideoService.istanza.onPrepared(mp);
		assertEquals(0, v.l.getPaddingLeft());
		// For example, a 480x800 layout gives 480*720/1280 = 270 rows of video and (800-270)/2 =
		// 265 of top padding.
		assertEquals((v.l.getHeight() - v.l.getWidth() * 720 / 1280) / 2, v.l.getPaddingTop());
	}

	@Test
	public void reverseLandscapeAndNoFullscreenTitleTakeEffect() {
		store("ReverseLandscape", "S");
		store("NoFullscreenTitle", "S");
		VideoSurface v = play(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, v.getRequestedOrientation());
		v.updateSong();
		assertEquals(View.INVISIBLE, v.txtTitle.getVisibility());
	}

	@Test
	public void itsMenuOpensTheScreensAndExitClosesThem() {
		VideoSurface v = play(0);
		// Menu ids are matched by index to the screen each must start; afterwards the player is
		// finishing, and item 1 also finishes the list and makes the list service stop itself.
		int[] items = { 2, 6, 7 };
		Class<?>[] screens = { Option.class, VideoList.class, BiggerPlayer.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(v).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
					.getComponent().getClassName());
		}
		assertTrue(v.isFinishing());
		shadowOf(v).clickMenuItem(1);
		assertTrue(list.get().isFinishing());
		assertTrue(shadowOf(VideoListService.istanza).isStoppedBySelf());
	}
}
