/*
 * Drives the settings screen under Robolectric. Each test fills the store, or the live list and
 * service objects, then opens Option and finds its controls by the label text shown in its layout.
 * It then destroys the activity and checks what reached the store and the running objects. Leaving
 * the screen is when values are saved, so every check of saved values follows option.destroy().
 * Two tests go straight to DatabaseHelper: one checks a database left at version 3, the other that
 * reads leave no cursor open.
 */
package it.nordavik.videoplayer;

import static it.nordavik.videoplayer.Host.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OptionTest {
	/**
	 * Controller of the screen opened last; at, box and type all read through it, so open() must
	 * come before them.
	 */
	ActivityController<Option> option;

	@Before
	public void setUp() throws Exception {
		setUpMedia();
	}

	Option open() {
		// setup() takes the activity through create, start and resume, so its views are filled
		// before any lookup.
		option = Robolectric.buildActivity(Option.class).setup();
		return option.get();
	}

	// The view that stands offset places after the one showing text.
	View at(String text, int offset) {
		// Each child is cast to TextView, which CheckBox and EditText both extend; the first child
		// whose text matches wins, and null comes back when none does.
		LinearLayout l = (LinearLayout) option.get().findViewById(R.id.layout);
		for (int i = 0; i < l.getChildCount(); i++) {
			// Offset 0 is the labelled control itself, as box uses for check boxes; offset 1 is
			// the field after a label, as type uses.
			if (((TextView) l.getChildAt(i)).getText().toString().equals(text)) return l.getChildAt(i + offset);
		}
		return null;
	}

	CheckBox box(int text) {
		return (CheckBox) at(option.get().getString(text), 0);
	}

	void type(int label, String text) {
		((EditText) at(option.get().getString(label), 1)).setText(text);
	}

	@Test
	public void eachBoxShowsTheStoredValueAndIsSavedOnLeaving() {
		// Three keys start as "S"; the other five are not stored in this test.
		store("random", "S");
		store("noThumb", "S");
		store("ReverseLandscape", "S");
		open();
		int[] boxes = { R.string.random, R.string.resume, R.string.noplay_last_played, R.string.videolist_open,
				R.string.nothumb, R.string.startBack, R.string.reverse_landscape, R.string.no__fullscreen_title };
		String[] keys = { "random", "resume", "noplay_last_played", "videolist_open", "noThumb", "startBack",
				"ReverseLandscape", "NoFullscreenTitle" };
		for (int box : boxes) box(box).toggle();
		option.destroy();
		for (int i = 0; i < keys.length; i++) {
			// Positions 0, 4 and 6 are random, noThumb and ReverseLandscape, stored as "S" before
			// opening, so one toggle must save them as "N"; the other five were not stored here
			// and must save "S".
			assertEquals(keys[i], i == 0 || i == 4 || i == 6 ? "N" : "S", stored(keys[i]));
		}
	}

	@Test
	public void liveValuesShowAndArePushedIntoTheRunningListOnLeaving() {
		VideoList list = list("Holidays").get();
		// The values are set on the running service and list rather than in the store, and the
		// boxes must still show them checked.
		VideoListService.istanza.random = true;
		list.noThumb = true;
		open();
		assertTrue(box(R.string.random).isChecked());
		assertTrue(box(R.string.nothumb).isChecked());
		box(R.string.random).toggle();
		box(R.string.startBack).toggle();
		type(R.string.videofolder, "Concerts");
		// Destroying must push the toggles and the typed folder into both the list and the
		// service.
		option.destroy();
		assertFalse(VideoListService.istanza.random);
		assertTrue(list.startBack);
		assertEquals("Concerts", list.filterFolder);
		assertEquals("Concerts", VideoListService.istanza.filterFolder);
	}

	@Test
	public void theMusicFolderTypedReachesTheStoreAndTheService() {
		list("Holidays");
		open();
		type(R.string.musicfolder, "Night Roads");
		option.destroy();
		assertEquals("Night Roads", stored("filterFolderMusic"));
		assertEquals("Night Roads", VideoListService.istanza.filterFolderMusic);
	}

	@Test
	public void repeatEveryIsStoredAsAWholeNumber() {
		open();
		// The spaces around 15 must be dropped before the value is stored.
		type(R.string.repeat_every, " 15 ");
		option.destroy();
		assertEquals("15", stored("repeatEvery"));
		// Reopening must show the stored number back in the field.
		open();
		assertEquals("15", ((EditText) at(option.get().getString(R.string.repeat_every), 1)).getText().toString());
		type(R.string.repeat_every, "abc");
		option.destroy();
		// Text that is not a number is expected to be stored as "0".
		assertEquals("0", stored("repeatEvery"));
	}

	@Test
	public void deleteCachedImagesEmptiesTheFolderAndTheDeviceIdShows() {
		// A fixed ANDROID_ID gives the device-id label a known text.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ImageManager image = new ImageManager("http://i.ytimg.com/vi/x/default.jpg");
		image.saveImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertTrue(image.fileExists());
		open();
		assertEquals("Device id: a1b2c3", ((TextView) option.get().findViewById(R.id.deviceId)).getText().toString());
		// The button is found by its label text, so this check follows the screen's default
		// strings.
		at("Delete Cached Images", 0).performClick();
		// The whole folder holding the cached image must be gone, not only the file.
		assertFalse(new File(image.getFilename()).getParentFile().exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedSettingsOutliveTheUpgradeFromVersion3() {
		// The file name must match the one DatabaseHelper opens, or the hand-made tables would
		// never be seen.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("mydatabasevp.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table impostazioni (key text primary key , value text);");
		db.execSQL("create table played(id int primary key);");
		db.execSQL("INSERT INTO impostazioni VALUES ('random','N')");
		// An old version number over a hand-made schema; afterwards "random" must keep its "N",
		// and "startBack", never inserted, must read "S".
		db.setVersion(3);
		db.close();
		assertEquals("N", stored("random"));
		assertEquals("S", stored("startBack"));
	}

	@Test
	public void readingASettingOrAPlayedItemLeavesNoCursorOpen() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.putValue("random", "N");
		db.addPlayed(7);
		// Clears reports left by the writes, so only the two reads are checked.
		ShadowCloseGuard.reset();
		assertEquals("N", db.getValue("random"));
		assertTrue(db.isPlayed(7));
		// An empty list means no unclosed cursor was reported.
		assertEquals("[]", ShadowCloseGuard.getErrors().toString());
		db.close();
	}
}
