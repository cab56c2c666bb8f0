/*
 * Robolectric tests of FolderList, covering the rows it builds from the Host media, the tap that
 * opens VideoList, its exit item and when its banner shows. launch and next start activities as
 * the system would. store and stored set and read the DatabaseHelper values the screen uses.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
	@Before
	public void setUp() throws Exception {
		setUpMedia();
	}

	/**
	 * A fresh FolderList on each call, so the banner's visibility reflects what is stored at that
	 * moment.
	 */
	static View banner() {
		return Robolectric.buildActivity(FolderList.class).setup().get().findViewById(R.id.adView);
	}

	@Test
	public void itListsAllAndEachFolderOfVideosAndATapOpensTheList() {
		ActivityController<? extends Activity> folders = next(launch());
		// An "All videos" row plus Concerts and Holidays in name order; Music holds only audio and
		// gets no row.
		assertEquals(3, rows(folders.get()));
		assertEquals("All videos", row(folders.get(), 0));
		assertEquals("Concerts", row(folders.get(), 1));
		assertEquals("Holidays", row(folders.get(), 2));
		tap(folders.get(), 0);
		Activity list = next(folders).get();
		// All four video files are listed, the empty broken.mp4 included, and the "all" row stores
		// an empty filterFolder.
		assertEquals(4, rows(list));
		assertEquals("", stored("filterFolder"));
	}

	@Test
	public void exitStopsPlaybackAndTheServices() {
		// With startBack "S", the tap plays through VideoService without opening VideoSurface.
		store("startBack", "S");
		VideoList list = list("Holidays").get();
		tap(list, 0);
		assertTrue(waitFor(() -> VideoService.istanza != null && VideoService.istanza.mState == VideoService.State.Playing));
		FolderList folders = Robolectric.buildActivity(FolderList.class).setup().get();
		// Menu item 0 exits: it stops both services, finishes the list and this screen, and kills
		// the process.
		shadowOf(folders).clickMenuItem(0);
		assertNull(VideoService.istanza);
		assertTrue(shadowOf(VideoListService.istanza).isStoppedBySelf());
		assertTrue(list.isFinishing());
		assertTrue(folders.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theBannerShowsUnlessAdsAreOffTodayOrTheDeviceIsListed() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		View banner = banner();
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Clicking the banner hides it and stores today's day of month in noAds, which keeps it
		// hidden for later screens that day.
		banner.performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("" + today, stored("noAds"));
		assertEquals(View.GONE, banner().getVisibility());
		// today % 28 + 1 always differs from today: 28 gives 1 and 31 gives 4. Another day shows
		// the banner again and deletes the stored value.
		store("noAds", "" + (today % 28 + 1));
		assertEquals(View.VISIBLE, banner().getVisibility());
		assertNull(stored("noAds"));
		// A listed ANDROID_ID hides the banner whatever noAds holds.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "bb199666c79a1fd3");
		assertEquals(View.GONE, banner().getVisibility());
	}
}
