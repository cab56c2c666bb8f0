/*
 * Drives the playback service through its intent actions, sent with send, and through player
 * errors and audio-focus changes. Most tests first hand the Holidays cursor to the list service.
 * They then wait until the expected file plays with a foreground notification, and compare its
 * ticker text with the title.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {
	@Before
	public void setUp() throws Exception {
		setUpMedia();
	}


	// The Holidays list handed to the list service, as the widget does.
	static void handOver() {
		VideoList a = list("Holidays").get();
		// Sharing the list's cursor and setting position -1 is what lets the first PLAY start the
		// first row, beach.mp4.
		VideoListService.istanza.videoCursor = a.videoCursor;
		VideoListService.istanza.position = -1;
	}

	/**
	 * Waits until Playing, the named file, a playing player and a foreground notification all hold
	 * at once, then returns the notification's ticker text.
	 */
	static String playing(String name) {
		assertTrue(waitFor(() -> VideoService.istanza != null && VideoService.istanza.mState == VideoService.State.Playing
				&& VideoService.istanza.datasource.endsWith(name) && VideoService.istanza.mPlayer.isPlaying()
				&& shadowOf(VideoService.istanza).getLastForegroundNotification() != null));
		return shadowOf(VideoService.istanza).getLastForegroundNotification().tickerText.toString();
	}

	static void paused() {
		// The state is awaited first; the player check follows once it is reached.
		assertTrue(waitFor(() -> VideoService.istanza.mState == VideoService.State.Paused));
		assertFalse(VideoService.istanza.mPlayer.isPlaying());
	}

	@Test
	public void itsActionsPlayPauseToggleSkipRewindAndStop() {
		handOver();
		send("PLAY");
		assertEquals("beach.mp4", playing("beach.mp4"));
		send("PAUSE");
		paused();
		send("TOGGLE_PLAYBACK");
		playing("beach.mp4");
		send("TOGGLE_PLAYBACK");
		paused();
		send("SKIP");
		assertEquals("sea.mp4", playing("sea.mp4"));
		send("REWIND");
		playing("beach.mp4");
		// Kept before STOP, since istanza is null afterwards.
		VideoService service = VideoService.istanza;
		send("STOP");
		assertNull(VideoService.istanza);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The Host's services map must no longer hold the stopped service.
		assertFalse(services.containsValue(service));
	}

	@Test
	public void theUrlActionPlaysAPathAndHolderMakesAPlayer() {
		// HOLDER alone must make a player and a foreground notification with the ticker
		// "VideoPlayer".
		send("HOLDER");
		assertNotNull(VideoService.istanza.mPlayer);
		assertEquals("VideoPlayer", shadowOf(VideoService.istanza).getLastForegroundNotification().tickerText.toString());
		// setPackage makes the intent explicit to this app, as startService requires.
		Intent url = new Intent("it.nordavik.videoplayer.action.URL").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		url.putExtra("path", "http://example.com/clip.mp4");
		url.putExtra("title", "Clip");
		RuntimeEnvironment.getApplication().startService(url);
		assertEquals("Clip", playing("clip.mp4"));
	}

	@Test
	public void aStoredPositionAndSeekAreAppliedOnce() {
		store("random", "S");
		store("resume", "S");
		store("position", "1");
		store("seekTo", "30000");
		// With resume on, the stored position 1 and seekTo of 30000 make the first play sea.mp4,
		// at 30 s or later.
		handOver();
		send("PLAY");
		playing("sea.mp4");
		assertTrue(VideoService.istanza.mPlayer.getCurrentPosition() >= 30000);
		// The seek is used up: the field drops to 0 and the stored key is removed.
		assertEquals(0, VideoService.istanza.seekTo);
		assertNull(stored("seekTo"));
		send("SKIP");
		// The skipped-to item must start under 30 s, so the seek is not applied a second time.
		assertTrue(waitFor(() -> VideoService.istanza.mState == VideoService.State.Playing
				&& VideoService.istanza.mPlayer.getCurrentPosition() < 30000));
	}

	@Test
	public void nothingToPlayOrAFileThatCannotBeOpenedLeavesItReadyForTheNextRequest() {
		// With no list handed over, PLAY ends in Stopped.
		send("PLAY");
		assertTrue(waitFor(() -> VideoService.istanza.mState == VideoService.State.Stopped));
		handOver();
		String beach = Environment.getExternalStorageDirectory() + "/Holidays/beach.mp4";
		// beach.mp4 is made to fail on open; the service must stop, and the next PLAY must move on
		// to sea.mp4.
		ShadowMediaPlayer.addException(DataSource.toDataSource(beach), new FileNotFoundException(beach));
		send("PLAY");
		assertTrue(waitFor(() -> VideoService.istanza.mState == VideoService.State.Stopped));
		send("PLAY");
		playing("sea.mp4");
	}

	@Test
	public void threePlayerErrorsStopIt() {
		handOver();
		send("PLAY");
		playing("beach.mp4");
		VideoService service = VideoService.istanza;
		ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
		// Each of the first two errors must replace the player and keep Playing without stopping
		// the service. It must also give up audio focus and request it afresh.
		for (int i = 0; i < 2; i++) {
			MediaPlayer failing = service.mPlayer;
			Object focus = audio.getLastAudioFocusRequest();
			shadowOf(failing).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertTrue(waitFor(() -> service.mPlayer != failing && service.mState == VideoService.State.Playing));
			assertFalse(shadowOf(service).isStoppedBySelf());
			assertSame(service, audio.getLastAbandonedAudioFocusListener());
			assertNotSame(focus, audio.getLastAudioFocusRequest());
		}
		// The third error must stop the service.
		shadowOf(service.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void losingAudioFocusPausesDuckingLowersAndAGainResumes() {
		handOver();
		send("PLAY");
		playing("beach.mp4");
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A loss pauses and a gain resumes; a duckable transient loss only lowers the volume to
		// DUCK_VOLUME, and the next gain restores 1.0.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		paused();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		playing("beach.mp4");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(VideoService.DUCK_VOLUME, shadowOf(VideoService.istanza.mPlayer).getLeftVolume(), 0.001);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(VideoService.istanza.mPlayer).getLeftVolume(), 0.001);
	}
}
