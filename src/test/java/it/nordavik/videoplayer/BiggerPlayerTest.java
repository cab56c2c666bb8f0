/*
 * Robolectric tests of the BiggerPlayer screen, driven through its buttons, seek bar, media keys
 * and menu against the Host media of two video folders. Most tests list the Holidays folder, then
 * open the screen with open. Each click runs Host.idle, so any service the click started receives
 * its intent. Playback is checked by polling VideoService through waitFor, because the player
 * reaches Playing only after the looper has run. The player reports every file as DURATION long.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BiggerPlayerTest {
	BiggerPlayer b;
	ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		setUpMedia();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	void open() {
		b = Robolectric.buildActivity(BiggerPlayer.class).setup().get();
		idle();
	}

	/**
	 * Gives the resource id the button's current drawable was created from, so a test can tell
	 * which icon shows.
	 */
	int image(int button) {
		return shadowOf(((ImageButton) b.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	void click(int button) {
		// The idle after the click delivers any service start the click made.
		b.findViewById(button).performClick();
		idle();
	}

	/**
	 * Passing requires the service state, the player itself and a data source ending with name, so
	 * a different file still playing does not pass.
	 */
	static void playing(String name) {
		assertTrue(waitFor(() -> VideoService.istanza != null && VideoService.istanza.mState == VideoService.State.Playing
				&& VideoService.istanza.mPlayer.isPlaying() && VideoService.istanza.datasource.endsWith(name)));
	}

	@Test
	public void playPauseStopAndTheVideoButtonOnlyWhilePlaying() {
		list("Holidays");
		open();
		// Before anything plays, the video button only shows a toast and opens nothing.
		click(R.id.vedi_video);
		assertEquals(b.getString(R.string.onlyplaying), ShadowToast.getTextOfLatestToast());
		assertNull(app.getNextStartedActivity());
		click(R.id.play);
		playing("beach.mp4");
		assertEquals(R.drawable.pause_big, image(R.id.play));
		click(R.id.vedi_video);
		assertEquals(VideoSurface.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		// The same play button toggles, so a second press pauses.
		click(R.id.play);
		assertTrue(waitFor(() -> VideoService.istanza.mState == VideoService.State.Paused));
		assertEquals(R.drawable.play_big, image(R.id.play));
		click(R.id.play);
		playing("beach.mp4");
		click(R.id.stop);
		// Stop ends the service, leaving no istanza, and puts the play icon back.
		assertNull(VideoService.istanza);
		assertEquals(R.drawable.play_big, image(R.id.play));
	}

	@Test
	public void previousNextAndRepeat() {
		list("Holidays");
		open();
		// With nothing playing, next starts beach.mp4, the first row in path order.
		click(R.id.next);
		playing("beach.mp4");
		click(R.id.next);
		playing("sea.mp4");
		click(R.id.previous);
		playing("beach.mp4");
		click(R.id.repeat);
		assertTrue(VideoListService.istanza.repeat);
		assertEquals(R.drawable.repeat_big_on, image(R.id.repeat));
		// With repeat on, next plays the current file again.
		click(R.id.next);
		playing("beach.mp4");
		click(R.id.repeat);
		assertFalse(VideoListService.istanza.repeat);
		assertEquals(R.drawable.repeat_big, image(R.id.repeat));
	}

	@Test
	public void theSeekBarSeeksAndTheTimeLabelReadsElapsedOfTotal() {
		list("Holidays");
		open();
		click(R.id.play);
		playing("beach.mp4");
		// Moves the main looper's clock on by five seconds, so the player's position reads 5000
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		b.updateSong();
		assertEquals("beach.mp4", ((TextView) b.findViewById(R.id.songTitle)).getText().toString());
		// 5 s elapsed over DURATION 120000 ms reads "00:05/02:00".
		assertEquals("00:05/02:00", ((TextView) b.findViewById(R.id.timeLeft)).getText().toString());
		SeekBar bar = (SeekBar) b.findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		// The progress is in milliseconds here: 60000 asks for the one-minute mark, which is
		// applied when tracking stops.
		bar.setProgress(60000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(waitFor(() -> VideoService.istanza.mPlayer.getCurrentPosition() >= 60000));
	}

	@Test
	public void mediaKeysWithoutAServiceSendTheirActions() {
		open();
		int[] keys = { KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE };
		// There is one more action than there are keys. After SKIP, REWIND and STOP, the
		// play/pause key accounts for both TOGGLE_PLAYBACK and PLAY, and the final assertNull
		// shows nothing else was started.
		String[] actions = { "SKIP", "REWIND", "STOP", "TOGGLE_PLAYBACK", "PLAY" };
		for (int key : keys) {
			b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		for (String action : actions) {
			assertEquals("it.nordavik.videoplayer.action." + action, app.getNextStartedService().getAction());
		}
		assertNull(app.getNextStartedService());
	}

	@Test
	public void aNewerScreenStaysReachableWhenAnOlderOneIsDestroyed() {
		ActivityController<BiggerPlayer> older = Robolectric.buildActivity(BiggerPlayer.class).setup();
		open();
		// Destroying the older screen must not clear the istanza that the newer open set.
		older.pause().stop().destroy();
		assertSame(b, BiggerPlayer.istanza);
	}

	@Test
	public void itsMenuOpensTheScreensAndExitStopsAll() {
		VideoList list = list("Holidays").get();
		open();
		click(R.id.play);
		playing("beach.mp4");
		// Menu ids 5, 2 and 6 open FolderList, Option and VideoList, checked in that order; id 1
		// is exit.
		int[] items = { 5, 2, 6 };
		Class<?>[] screens = { FolderList.class, Option.class, VideoList.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(b).clickMenuItem(items[i]);
			Intent started = app.getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		shadowOf(b).clickMenuItem(1);
		assertNull(VideoService.istanza);
		// Exit stops both services and finishes the list as well as this screen.
		assertTrue(shadowOf(VideoListService.istanza).isStoppedBySelf());
		assertTrue(list.isFinishing());
		assertTrue(b.isFinishing());
	}
}
