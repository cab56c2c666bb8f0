/*
 * Turns media-button broadcasts into start requests for the app's playback service, one request
 * per recognised key.
 */
package it.nordavik.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media button receiver
 * 
 */
public class MusicIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Other broadcast actions are ignored.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only key-down is acted on, so one press sends one request instead of two.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return;

			switch (keyEvent.getKeyCode()) {
			// The headset button and play/pause both map to the toggle action.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// Intents kept to this package; the action strings must match what the receiving service
				// handles. Keys not listed here do nothing.
				ctx.startService(new Intent("it.nordavik.videoplayer.action.TOGGLE_PLAYBACK").setPackage(ctx.getPackageName()));
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				ctx.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(ctx.getPackageName()));
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				ctx.startService(new Intent("it.nordavik.videoplayer.action.PAUSE").setPackage(ctx.getPackageName()));
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				ctx.startService(new Intent("it.nordavik.videoplayer.action.STOP").setPackage(ctx.getPackageName()));
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				ctx.startService(new Intent("it.nordavik.videoplayer.action.SKIP").setPackage(ctx.getPackageName()));
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				ctx.startService(new Intent("it.nordavik.videoplayer.action.REWIND").setPackage(ctx.getPackageName()));
				break;
			}


		}
	}
}
