package it.nordavik.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

	/** Android accepts implicit service intents below targetSdk 21, as this app has. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServices extends ShadowContextImpl {
		@Implementation
		protected void validateServiceIntent(Intent service) {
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
		dalvik.system.CloseGuard.setEnabled(false);
		if (media != null) copy(media, Environment.getExternalStorageDirectory());
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (web == null) web = new WebServices(new File("stubs/standin/catalogue.tsv"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + web.getPort());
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
			if (target.length() > 0 && MediaStoreProvider.VIDEO.contains(path.substring(path.lastIndexOf('.')).toLowerCase())) {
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
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
