/*
 * An overlay of playback controls that attaches itself to an anchor ViewGroup and drives a
 * MediaPlayerControl. show adds the view to the anchor once, refreshes the play and full-screen
 * icons, restarts a once-a-second progress refresh and re-arms a hide timer. hide cancels both
 * pending runnables and detaches the view. Without an anchor the view is never attached, and
 * without a player the buttons and the refresh change nothing. The seek bar works in thousandths
 * of the duration, converted both ways against the player's millisecond position. Each touch,
 * button press or end of a drag calls show, which pushes the hide back by TIMEOUT.
 */
package it.nordavik.videoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The on-screen controller of VideoSurface: play/pause, previous, next, full screen, a seek bar
 * and the elapsed and total times. It shows over its anchor and hides itself a few seconds after
 * the last touch.
 */
public class VideoControllerView extends FrameLayout {

	/**
	 * The calls the controller makes on the player. Positions and durations are in milliseconds,
	 * as the seek arithmetic and stringForTime treat them. getBufferPercentage runs 0 to 100, and
	 * setProgress multiplies it by 10 to fit the 1000-step bar.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}

	/**
	 * Milliseconds without activity before mFadeOut hides the controller; each show re-posts it,
	 * so the count restarts.
	 */
	private static final int TIMEOUT = 3000;

	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	/**
	 * True while this view is a child of mAnchor; it stops show from adding the view twice and
	 * ends the mShowProgress loop after hide.
	 */
	private boolean mShowing = false;
	private ImageButton mPause, mNext, mPrev, mFullscreen;
	private SeekBar mProgress;
	private TextView mCurrentTime, mEndTime;

	private final Runnable mFadeOut = new Runnable() {
		public void run() {
			hide();
		}
	};

	// Keeps the bar and the times current while the controller shows.
	private final Runnable mShowProgress = new Runnable() {
		public void run() {
			setProgress();
			// Re-posting only while showing ends the loop once hide runs, even if a post was
			// already queued.
			if (mShowing) postDelayed(this, 1000);
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
		mPause = (ImageButton) findViewById(R.id.pause);
		mNext = (ImageButton) findViewById(R.id.next);
		mPrev = (ImageButton) findViewById(R.id.prev);
		mFullscreen = (ImageButton) findViewById(R.id.fullscreen);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mCurrentTime = (TextView) findViewById(R.id.time_current);
		mEndTime = (TextView) findViewById(R.id.time);
		// The bar runs 0 to 1000, so its progress is a per-mille fraction of the duration whatever
		// the video's length.
		mProgress.setMax(1000);

		mPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) mPlayer.pause();
					else mPlayer.start();
				}
				// show updates the play/pause icon to the new state and restarts the hide timer.
				show();
			}
		});
		mFullscreen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null) mPlayer.toggleFullScreen();
				show();
			}
		});
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The refresh's own setProgress calls arrive with fromUser false; seeking on them
				// would move the player to its own rounded position every second.
				if (!fromUser || mPlayer == null) return;
				int position = mPlayer.getCurrentPosition();
				// Per-mille to milliseconds, widened to long so duration times progress cannot
				// overflow int. For example, duration 120000 with progress 500 gives 60000.
				int newPosition = (int) ((long) mPlayer.getDuration() * progress / 1000);
				// A seek the player cannot make in that direction is dropped, and the thumb stays
				// where the user left it until the next refresh.
				if ((newPosition < position && !mPlayer.canSeekBackward())
						|| (newPosition > position && !mPlayer.canSeekForward())) return;
				mPlayer.seekTo(newPosition);
				mCurrentTime.setText(stringForTime(newPosition));
			}

			public void onStartTrackingTouch(SeekBar bar) {
				// While dragging, the refresh would pull the thumb back and the timer could hide
				// the bar, so both stop until onStopTrackingTouch calls show.
				removeCallbacks(mShowProgress);
				removeCallbacks(mFadeOut);
			}

			public void onStopTrackingTouch(SeekBar bar) {
				show();
			}
		});
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	public void setAnchorView(ViewGroup view) {
		mAnchor = view;
	}

	public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
		mNext.setOnClickListener(next);
		mPrev.setOnClickListener(prev);
	}

	public void show() {
		// The view is attached full width at its own height on the first show only; later calls
		// just refresh and re-arm.
		if (!mShowing && mAnchor != null) {
			mAnchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mShowing = true;
		}
		if (mPlayer != null) {
			mPause.setImageResource(mPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
			mFullscreen.setImageResource(mPlayer.isFullScreen() ? R.drawable.fullscreen_exit : R.drawable.fullscreen);
		}
		// Removing before posting keeps a single refresh loop and a single hide timer, however
		// often show is called.
		removeCallbacks(mShowProgress);
		post(mShowProgress);
		removeCallbacks(mFadeOut);
		postDelayed(mFadeOut, TIMEOUT);
	}

	public void hide() {
		// Before show has attached the view, this does nothing.
		if (mShowing && mAnchor != null) {
			removeCallbacks(mShowProgress);
			removeCallbacks(mFadeOut);
			mAnchor.removeView(this);
			mShowing = false;
		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A parent's enabled state does not pass to its children, so each button and the bar are
		// set one by one.
		mPause.setEnabled(enabled);
		mNext.setEnabled(enabled);
		mPrev.setEnabled(enabled);
		mFullscreen.setEnabled(enabled);
		mProgress.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	// A touch on the controller counts as activity and keeps it showing.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		show();
		// Returning true consumes the touch, so it does not reach the views under the controller.
		return true;
	}

	private void setProgress() {
		if (mPlayer == null) return;
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		// Skipped while the duration is 0 or unknown, so there is no division by zero; position
		// 30000 of 120000 gives 250.
		if (duration > 0) mProgress.setProgress((int) (1000L * position / duration));
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mCurrentTime.setText(stringForTime(position));
		mEndTime.setText(stringForTime(duration));
		mPause.setImageResource(mPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
	}

	// 65000 ms gives "01:05".
	private static String stringForTime(int ms) {
		// Seconds are truncated and minutes are not folded into hours, so 3723000 ms gives
		// "62:03".
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
