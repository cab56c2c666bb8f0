/*
 * Exercises the widget, the media buttons and the alarms. Widget taps go through the shadow
 * AppWidgetManager, media keys through ACTION_MEDIA_BUTTON broadcasts, and alarms through
 * ShadowAlarmManager. The checks look at the activities and services started, the widget icon, the
 * labels of the open screens and the notification count. VideoService.istanza is read after each
 * step to see the playback state.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The widget, the media buttons and the alarms, each delivered as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		setUpMedia();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * True only when the service exists, is in Playing and its player really plays; waitFor gets
	 * the whole condition as one lambda.
	 */
	static boolean playing() {
		return waitFor(() -> VideoService.istanza != null && VideoService.istanza.mState == VideoService.State.Playing
				&& VideoService.istanza.mPlayer.isPlaying());
	}

	/**
	 * Clicks the widget's button and calls idle(). It then fetches the button again, since the
	 * widget may be rebuilt and the old view would be stale. The result is the resource id the new
	 * icon was created from.
	 */
	int tapWidget(AppWidgetManager widgets, int id) {
		shadowOf(widgets).getViewFor(id).findViewById(R.id.imageButton1).performClick();
		idle();
		ImageButton button = (ImageButton) shadowOf(widgets).getViewFor(id).findViewById(R.id.imageButton1);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theWidgetOpensTheListStartsPausesAndResumesPlayback() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(PlayPauseWidget.class, R.layout.bg_play_pause_layout);
		// The home screen may rebuild the widget from the last views it was sent.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		// With no list open, the first tap opens VideoList instead of playing.
		tapWidget(widgets, id);
		assertEquals(VideoList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		list("Holidays");
		// Once a list exists, a tap starts its first item, beach.mp4.
		tapWidget(widgets, id);
		assertTrue(playing());
		assertTrue(VideoService.istanza.datasource.endsWith("beach.mp4"));
		// Pausing swaps the icon to play_big, and resuming swaps it to pause_big.
		assertEquals(R.drawable.play_big, tapWidget(widgets, id));
		assertEquals(VideoService.State.Paused, VideoService.istanza.mState);
		assertEquals(R.drawable.pause_big, tapWidget(widgets, id));
		assertTrue(playing());
	}

	@Test
	public void eachMediaKeySendsItsServiceActionAndOthersNothing() {
		int[] keys = { KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
				KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_A };
		// Seven actions for eight keys: HEADSETHOOK and MEDIA_PLAY_PAUSE both toggle, and
		// KEYCODE_A must start nothing.
		String[] actions = { "TOGGLE_PLAYBACK", "TOGGLE_PLAYBACK", "PLAY", "PAUSE", "STOP", "SKIP", "REWIND" };
		for (int key : keys) {
			// Each key goes out as a down and an up event, yet only one service start per key is
			// expected.
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
			}
		}
		// The broadcasts are delivered on the main looper, so it must run before the started
		// services are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (String action : actions) {
			assertEquals("it.nordavik.videoplayer.action." + action, shadowOf(app).getNextStartedService().getAction());
		}
		// The queue must be empty once the seven expected starts have been taken.
		assertNull(shadowOf(app).getNextStartedService());
	}

	// Fires the alarm that sends to receiver, as the alarm manager would.
	static boolean fire(Class<?> receiver) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// The first alarm whose PendingIntent names the receiver class is fired; false means none
		// was scheduled, which the renotify test uses to prove no alarm exists.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				alarms.fireAlarm(alarm);
				idle();
				return true;
			}
		}
		return false;
	}

	@Test
	public void updateSongRefreshesTheOpenScreens() {
		store("startBack", "S");
		VideoList list = list("Holidays").get();
		BiggerPlayer big = Robolectric.buildActivity(BiggerPlayer.class).setup().get();
		tap(list, 1);
		assertTrue(playing());
		TextView nowPlaying = (TextView) list.findViewById(R.id.nowPlaying);
		// Blanking the label proves that the alarm, not the tap, wrote the title.
		nowPlaying.setText("");
		assertTrue(fire(UpdateSong.class));
		assertEquals("sea.mp4", nowPlaying.getText().toString());
		assertEquals("sea.mp4", ((TextView) big.findViewById(R.id.songTitle)).getText().toString());
	}

	@Test
	public void renotifySongRepostsWhilePlayingOnlyWithAPositiveRepeatEvery() {
		store("startBack", "S");
		tap(list("Holidays").get(), 0);
		assertTrue(playing());
		// Without a positive repeatEvery, no RenotifySong alarm is scheduled.
		assertFalse(fire(RenotifySong.class));
		send("STOP");
		store("repeatEvery", "15");
		tap(list("Holidays").get(), 0);
		assertTrue(playing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears existing notifications so the count after firing is only the reposted one.
		notifications.cancelAll();
		assertTrue(fire(RenotifySong.class));
		assertEquals(1, shadowOf(notifications).size());
		VideoService.istanza.processPauseRequest();
		// Once paused, a direct broadcast to RenotifySong must post nothing.
		app.sendBroadcast(new Intent(app, RenotifySong.class));
		idle();
		assertEquals(0, shadowOf(notifications).size());
	}

}
