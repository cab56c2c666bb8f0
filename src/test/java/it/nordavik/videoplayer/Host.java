package it.nordavik.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;
import standin.WebServices;

/**
 * The host's part, shared by Start and the tests: it puts the media store, media player and web
 * stand-ins in place, and delivers started services and activities as Android would.
 */
public class Host {
	static final int DURATION = 120000;
	static WebServices web;
	static final Map<Class<?>, Service> services = new HashMap<>();

	/** A surface has the frame of the screen, as on a phone in landscape. */
	@Implements(SurfaceView.class)
	public static class Surfaces extends ShadowSurfaceView {
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 1280, 720);
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** An update for a provider goes to each of its widgets, as Android's widget service does. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Copies the files of media (if any) to the device's external storage and sets up the stand-ins. */
	static void setUp(File media) throws IOException {
		VideoService.istanza = null;
		VideoListService.istanza = null;
		VideoList.istanza = null;
		FolderList.istanza = null;
		PlaylistList.istanza = null;
		BiggerPlayer.istanza = null;
		VideoSurface.istanza = null;
		services.clear();
		// The given code leaves cursors open; the host doesn't report each one.
		dalvik.system.CloseGuard.setEnabled(false);
		if (media != null) copy(media, Environment.getExternalStorageDirectory());
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// AsyncTasks run at once on the thread that starts them, so each step sees their result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (web == null) web = new WebServices(new File("stubs/standin/catalogue.tsv"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + web.getPort());
	}

	/**
	 * The media of most tests: two folders of videos, one holding a zero-byte file, and an album.
	 */
	static void setUpMedia() throws IOException {
		File dir = Files.createTempDirectory("media").toFile();
		for (String f : new String[] { "Holidays/beach.mp4", "Holidays/sea.mp4", "Concerts/broken.mp4",
				"Concerts/live.3gp", "Music/The Lanterns/Night Roads/Lights.mp3", "Music/The Lanterns/Night Roads/Rivers.mp3" }) {
			new File(dir, f).getParentFile().mkdirs();
			Files.write(new File(dir, f).toPath(), f.contains("broken") ? new byte[0] : f.getBytes());
		}
		setUp(dir);
	}

	// A readable video gets its metadata and a frame, as a phone's decoder would give; an empty
	// file gets none.
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				copy(f, target);
				continue;
			}
			Files.copy(f.toPath(), target.toPath());
			String path = target.getPath();
			String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			if (target.length() > 0 && MediaStoreProvider.VIDEO.contains("." + ext)) {
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATION);
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
				ShadowMediaMetadataRetriever.addFrame(path, DURATION * 1000L / 2, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			}
		}
	}

	/** Runs what is due on the main thread and hands each started service intent to its service. */
	static void idle() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<?> c = intent.getComponent() != null ? Class.forName(intent.getComponent().getClassName())
						: Class.forName(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
				Service s = services.get(c);
				if (s == null) {
					s = Robolectric.buildService(c.asSubclass(Service.class), intent).create().get();
					services.put(c, s);
				}
				s.onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A service that stopped itself is destroyed, and a later start creates it anew.
		services.values().removeIf(s -> {
			if (!shadowOf(s).isStoppedBySelf()) return false;
			s.onDestroy();
			return true;
		});
	}

	/** Runs the host until done says true, for five seconds at most; it tells whether it did. */
	static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the app from the launcher, as Android would. */
	static ActivityController<? extends Activity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return next(null);
	}

	/** Starts the activity that was last asked for, as Android would, and stops the one below. */
	static ActivityController<? extends Activity> next(ActivityController<? extends Activity> below) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) return below;
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			if (below != null && !below.get().isFinishing()) below.pause().stop();
			c.setup();
			if (c.get() instanceof VideoSurface) surface((VideoSurface) c.get(), true);
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The window system creates (or destroys) the surface of a visible SurfaceView. */
	static void surface(VideoSurface v, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v.mPreview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			if (created) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
	}

	static void store(String key, String value) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.putValue(key, value);
		db.close();
	}

	static String stored(String key) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		String value = db.getValue(key);
		db.close();
		return value;
	}

	/** Opens VideoList on the local videos of folder, as FolderList does. */
	static ActivityController<VideoList> list(String folder) {
		store("Tipo", "V");
		store("filterFolder", folder);
		store("doSearch", "S");
		ActivityController<VideoList> c = Robolectric.buildActivity(VideoList.class, new Intent()).setup();
		idle();
		return c;
	}

	/** The text of row i of the activity's list. */
	static String row(Activity a, int i) {
		return ((TextView) view(a, i).findViewById(R.id.textView1)).getText().toString();
	}

	static View view(Activity a, int i) {
		ListView l = (ListView) a.findViewById(R.id.listView1);
		return l.getAdapter().getView(i, null, l);
	}

	static int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.listView1)).getAdapter().getCount();
	}

	static void tap(Activity a, int i) {
		shadowOf((ListView) a.findViewById(R.id.listView1)).performItemClick(i);
		idle();
	}

	/** Starts the player service with one of its actions, as the app's own calls do. */
	static void send(String action) {
		RuntimeEnvironment.getApplication().startService(new Intent("it.nordavik.videoplayer.action." + action)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		idle();
	}

	static boolean playing() {
		return waitFor(() -> VideoService.istanza != null && VideoService.istanza.mState == VideoService.State.Playing);
	}
}
