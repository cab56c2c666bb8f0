/*
 * Drives the video list screen. Its rows can come from a folder, from music, from a search or from
 * a playlist, and the tests check the picture each row shows. A tap plays either on the
 * VideoSurface screen or in the background, and the tests check what each menu item opens. Screens
 * move on through the Host helpers launch and next, and playback is read from
 * VideoService.istanza.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
	@Before
	public void setUp() throws Exception {
		setUpMedia();
	}

	/**
	 * Returns the resource id the row picture was created from; a bitmap thumbnail gives -1, as
	 * the live.3gp row shows.
	 */
	static int picture(Activity a, int i) {
		ImageView image = (ImageView) view(a, i).findViewById(R.id.imageView2);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static String nowPlaying(Activity a) {
		return ((TextView) a.findViewById(R.id.nowPlaying)).getText().toString();
	}

	/**
	 * item is the menu item id; the dialog it opens is read as the newest alert dialog, its view
	 * is taken as the text field, and its positive button confirms.
	 */
	static void search(Activity a, int item, String text) {
		shadowOf(a).clickMenuItem(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aFolderPickedInFolderListListsItsVideosWithPictures() {
		// The launcher leads to FolderList, whose row 1 is the folder holding the two files
		// checked below.
		ActivityController<? extends Activity> folders = next(launch());
		tap(folders.get(), 1);
		VideoList a = (VideoList) next(folders).get();
		assertEquals(2, rows(a));
		assertEquals("broken.mp4", row(a, 0));
		assertEquals("live.3gp", row(a, 1));
		// broken.mp4 shows the error picture, and its index 0 lands in errorfiles.
		assertEquals(R.drawable.video_error, picture(a, 0));
		assertTrue(((ImageView) view(a, 1).findViewById(R.id.imageView2)).getDrawable() instanceof BitmapDrawable);
		assertEquals(-1, picture(a, 1));
		assertEquals("[0]", a.errorfiles.toString());
	}

	@Test
	public void withNoThumbVideosShowThePlainPictureAndTheMusicFollows() {
		store("noThumb", "S");
		store("filterFolderMusic", "Night Roads");
		VideoList a = list("Concerts").get();
		assertEquals(4, rows(a));
		// With noThumb set, no thumbnail is attempted, so no file is marked as failing.
		assertEquals(R.drawable.play_video, picture(a, 0));
		assertTrue(a.errorfiles.isEmpty());
		// Music from the stored music folder follows the two videos, with a second line of text in
		// the Songs field.
		assertEquals("Lights", row(a, 2));
		assertEquals("The Lanterns", ((TextView) view(a, 2).findViewById(R.id.Songs)).getText().toString());
		assertEquals(R.drawable.media_cdrom_audio, picture(a, 3));
	}

	@Test
	public void aTapPlaysOnTheSurfaceAndShowsTheTitle() {
		ActivityController<VideoList> list = list("Holidays");
		tap(list.get(), 1);
		// peek leaves the start in the queue, so next(list) can bring up VideoSurface.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(VideoSurface.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("path").endsWith("Holidays/sea.mp4"));
		next(list);
		assertTrue(playing());
		assertTrue(VideoService.istanza.datasource.endsWith("Holidays/sea.mp4"));
		assertEquals("sea.mp4", nowPlaying(list.get()));
		// The tapped row must stay checked in the list.
		assertEquals(1, ((ListView) list.get().findViewById(R.id.listView1)).getCheckedItemPosition());
	}

	@Test
	public void aTapWithStartBackPlaysInTheBackground() {
		store("startBack", "S");
		VideoList a = list("Holidays").get();
		tap(a, 0);
		// With startBack set, no activity is started and the service plays at once.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(playing());
		assertTrue(VideoService.istanza.datasource.endsWith("Holidays/beach.mp4"));
		assertEquals("beach.mp4", nowPlaying(a));
		VideoService.istanza.processStopRequest(true);
		idle();
		// Stopping the service must clear the now-playing label.
		assertEquals("", nowPlaying(a));
	}

	@Test
	public void aSearchListsTheMatchingVideosAndOnePlays() {
		store("startBack", "S");
		VideoList a = list("Holidays").get();
		// Menu item 3 opens the video search; "rain" yields three remote rows.
		search(a, 3, "rain");
		assertEquals(3, rows(a));
		assertEquals("Rain on the window", row(a, 0));
		assertEquals("Nordic Sounds", ((TextView) view(a, 0).findViewById(R.id.Songs)).getText().toString());
		assertEquals("Fireplace and rain", row(a, 2));
		assertEquals(120, ((BitmapDrawable) ((ImageView) view(a, 0).findViewById(R.id.imageView2)).getDrawable()).getBitmap().getWidth());
		tap(a, 1);
		assertTrue(playing());
		// Playback uses the stream address of the tapped row, and the label shows its title.
		assertEquals("rtsp://v1.cache.youtube.com/rain02/video.3gp", VideoService.istanza.datasource);
		assertEquals("Heavy rain at night", nowPlaying(a));
	}

	@Test
	public void anEmptySearchChangesNothing() {
		VideoList a = list("Holidays").get();
		search(a, 3, "  ");
		// A blank search leaves the stored Tipo and the folder rows as they were.
		assertEquals("V", stored("Tipo"));
		assertEquals(2, rows(a));
		assertEquals("beach.mp4", row(a, 0));
	}

	@Test
	public void aPlaylistPickedInPlaylistListListsItsVideos() {
		ActivityController<VideoList> list = list("Holidays");
		// Menu item 4 searches playlists and opens PlaylistList.
		search(list.get(), 4, "guitar");
		ActivityController<? extends Activity> playlists = next(list);
		assertTrue(playlists.get() instanceof PlaylistList);
		assertEquals(2, rows(playlists.get()));
		assertEquals("Guitar lessons", row(playlists.get(), 0));
		tap(playlists.get(), 0);
		VideoList a = (VideoList) next(playlists).get();
		assertEquals(3, rows(a));
		assertEquals("Guitar lesson one", row(a, 0));
		assertEquals("Guitar chords for beginners", row(a, 2));
	}

	@Test
	public void theLauncherOpensFolderListUnlessTheListIsAskedFor() {
		// FolderList is the default; with videolist_open set to "S", the launcher goes to
		// VideoList.
		assertEquals(FolderList.class, next(launch()).get().getClass());
		store("videolist_open", "S");
		assertEquals(VideoList.class, next(launch()).get().getClass());
	}

	@Test
	public void itsMenuOpensTheScreensAndExitStopsPlayback() {
		store("startBack", "S");
		ActivityController<VideoList> list = list("Holidays");
		VideoList a = list.get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Items and screens pair by position; getNextStartedActivity takes each start off the
		// queue, so each check sees only its own.
		int[] items = { 5, 2, 7 };
		Class<?>[] screens = { FolderList.class, Option.class, BiggerPlayer.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
		}
		tap(a, 0);
		assertTrue(playing());
		// Item 1 exits: both services must end and the screen must finish.
		shadowOf(a).clickMenuItem(1);
		idle();
		assertNull(VideoService.istanza);
		assertTrue(a.isFinishing());
		assertNull(VideoListService.istanza);
	}

	@Test
	public void theAdRemovalSignalHidesTheBanner() {
		VideoList a = list("Holidays").get();
		assertEquals(View.VISIBLE, a.adView.getVisibility());
		// The signal is an ordered broadcast with the app's ADS_REMOVAL action; after it the
		// banner must be GONE.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("it.nordavik.videoplayer.action.ADS_REMOVAL"), null);
		idle();
		assertEquals(View.GONE, a.adView.getVisibility());
	}
}
