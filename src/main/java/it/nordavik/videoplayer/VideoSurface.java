/*
 * Shows video full screen in landscape on a SurfaceView, while the player itself belongs to
 * VideoService and is reached through its static istanza field. The surface callbacks drive the
 * hand-off. surfaceCreated posts startVideoPlayback, which gives the holder to the service and
 * replays the current datasource from a saved position, or starts the service with an intent when
 * no player exists. surfaceDestroyed detaches the holder and then either reloads the item without
 * a surface or saves the position to DatabaseHelper and stops the service. The MediaPlayerControl
 * methods forward to the service player; touches on the surface container switch items or toggle
 * VideoControllerView, and updateSong refreshes the overlay text.
 */
package it.nordavik.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VideoSurface extends Activity implements
		SurfaceHolder.Callback, MediaController.MediaPlayerControl,
		View.OnTouchListener, VideoControllerView.MediaPlayerControl {

	private static final int LOCAL_AUDIO = 1;
	private static final int STREAM_AUDIO = 2;
	private static final int RESOURCES_AUDIO = 3;
	private static final int LOCAL_VIDEO = 4;
	private static final int STREAM_VIDEO = 5;
	private static final String MEDIA = "media";

	static final String TAG = "BackgroundMediaPlayer";
	/**
	 * Static reference to the live activity. onCreate finishes any earlier one and sets this field
	 * last, and doCleanUp clears it in both onPause and onDestroy, so other classes see null while
	 * this activity is paused.
	 */
	public static VideoSurface istanza = null;
	
	TextView txtTitle, txtSize, album, artist;
	private RelativeLayout controllerContainer;
	RelativeLayout l;
	private Bundle extras;
	
	public SurfaceHolder holder;
	public SurfaceView mPreview;
	public int mVideoWidth;
	public int mVideoHeight;
	private String path;

	public VideoControllerView mController = null;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	protected int mCurrentBufferPercentage = 0;
	/**
	 * no_fullscreen_title is set when the stored "NoFullscreenTitle" value equals "S". It stops
	 * edge taps from refilling the title counter, though centre taps still refill it.
	 */
	private boolean nostart, no_fullscreen_title = false;
	public ImageView thumb = null;
	/**
	 * Number of updateSong calls, outside music mode, that still show the title. Each such call
	 * decrements it, so 4 shows the title on the next four calls and 0 hides it.
	 */
	public int visualizzaTitolo = 4;
	
	private final int ID_MENU_EXIT = 1;
	private final int ID_MENU_OPTION = 2;
	private final int ID_MENU_SEARCH = 3;
	private final int ID_MENU_SEARCH_FOLDER = 4;
	private final int ID_MENU_HOME = 5;
	private final int ID_MENU_LIST = 6;
	private final int ID_MENU_BIGGER_PLAYER = 7;

	
	@Override
	public void onCreate(Bundle icicle) {
		// Finishing the earlier instance first leaves only one of these activities showing the
		// shared player.
		if (istanza != null)
			istanza.finish();
	
		super.onCreate(icicle);
	
		// Clears the service's background flag while this activity exists; onBackPressed sets it
		// back to true.
		if (VideoService.istanza != null) {
			VideoService.istanza.background = false;
		}
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		String reverse = null;
		
		if (db != null) {
			reverse = db.getValue("ReverseLandscape");
			if("S".equals(db.getValue("NoFullscreenTitle"))) {
				no_fullscreen_title = true;
				visualizzaTitolo = 0;
			}
		}
		
		// Reverse landscape is used only when the stored value equals "S", ignoring case; a
		// missing value or any other value gives normal landscape.
		if (reverse != null && reverse.equalsIgnoreCase("S"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        else
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	
        db.close();
		// Android requires window features to be requested before setContentView; calling it after
		// the content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videosurface_bgmp);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtSize = (TextView) findViewById(R.id.txtSize);
		album = (TextView) findViewById(R.id.album);
		artist = (TextView) findViewById(R.id.artist);
		thumb = (ImageView) findViewById(R.id.imageView1);
		l = (RelativeLayout) findViewById(R.id.surface_container);
		controllerContainer = (RelativeLayout) findViewById(R.id.controller_container);

		// The container consumes every touch through onTouch, and being focusable in touch mode
		// lets it take focus on a tap.
		if (l != null) {
			l.setFocusable(true);
			l.setFocusableInTouchMode(true);
	
			l.setOnTouchListener(this);
		}

		if (mPreview == null)
			mPreview = (SurfaceView) findViewById(R.id.surface);
	
		// surfaceDestroyed nulls holder, so this setup is repeated in onResume; adding this class
		// as the callback routes surfaceCreated and surfaceDestroyed here.
		if(holder == null) {
			holder = mPreview.getHolder();

			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	
		extras = getIntent().getExtras();
	
		mController = new VideoControllerView(this);
		// The two listeners differ only in the boolean passed to playNextSong; onTouch pairs true
		// with the left edge and false with the right. Each shows the controller again after the
		// switch.
		mController.setPrevNextListeners(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				if (VideoService.istanza != null) {
					VideoService.istanza.playNextSong(null, false);
					mController.show();
				}
			}
		}, new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				if (VideoService.istanza != null) {
					VideoService.istanza.playNextSong(null, true);
					mController.show();
				}
			}
		});

		istanza = this;
		nostart = false;
		if (VideoService.istanza != null) {
			// Cleared while the surface is in front; onBackPressed sets it, and onDestroy reloads
			// it from the database.
			VideoService.istanza.startBack = false;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int format, int width,
			int height) {
	}

	/**
	 * Callable from any thread. The change is posted to the UI thread and applied only if the
	 * service still has a player when it runs; otherwise the controller keeps its current state.
	 */
	public void setControllerEnable(final boolean enabled) {		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (VideoService.istanza != null && VideoService.istanza.mPlayer != null)
					mController.setEnabled(enabled);
			}
		});
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// With holder null, onResume rebuilds it and startVideoPlayback does nothing until a new
		// surface exists.
		holder = null;

		if(VideoService.istanza != null) {
			VideoService.istanza.holder = null;
			VideoService.istanza.startBack = false;
			
			// While playing, a worker thread pauses, stores the position in seekTo, relaxes
			// resources and replays the same datasource after the service holder has been cleared.
			// The work runs off the UI thread.
			if(VideoService.istanza.mPlayer != null && VideoService.istanza.mState == VideoService.State.Playing) {
				new Thread(new Runnable() {
					public void run() {
						VideoService.istanza.mPlayer.pause();
						VideoService.istanza.seekTo = VideoService.istanza.mPlayer.getCurrentPosition();
						VideoService.istanza.relaxResources(true);
						VideoService.istanza.playNextSong(VideoService.istanza.datasource, false);
					}
				}).start();
			}
			else {
				// In any other state the position is stored under "seekTo" in the database, for
				// example "83500" for 83.5 s. It stays 0 when there is no player or the player
				// throws. A STOP action limited to this package is sent last.
				new Thread(new Runnable() {
					public void run() {
						DatabaseHelper db = new DatabaseHelper(getApplicationContext());
						
						// Marks the list service for resuming only when the player is absent,
						// stopped or paused.
						if(VideoListService.istanza != null && (VideoService.istanza.mPlayer == null || VideoService.istanza.mState == VideoService.State.Stopped || VideoService.istanza.mState == VideoService.State.Paused)) {
							VideoListService.istanza.resume = true;
							VideoListService.istanza.resumed = false;
						}
						
						int app = 0;
						if (VideoService.istanza.mPlayer != null) {
							try {
								app = VideoService.istanza.mPlayer.getCurrentPosition();
							} catch (IllegalStateException e) {}
						}

						db.putValue("seekTo", "" + app);
						db.close();
						
						VideoSurface.this.startService(new Intent("it.nordavik.videoplayer.action.STOP").setPackage(getPackageName()));
					}
				}).start();
			}
		}
		Log.d(TAG, "surfaceDestroyed called");
	}
	
	@Override
	public void onBackPressed() {
		// Both flags are set before super finishes the activity, which in turn triggers
		// surfaceDestroyed and onDestroy.
		if (VideoService.istanza != null) {
			VideoService.istanza.startBack = true;
			VideoService.istanza.background = true;
		}
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPreview == null)
			mPreview = (SurfaceView) findViewById(R.id.surface);
	
		// The holder is rebuilt after surfaceDestroyed cleared it. Here it is given to the service
		// only when playback is running; otherwise startVideoPlayback gives it once the surface
		// exists.
		if(holder == null) {
			holder = mPreview.getHolder();
	
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (VideoService.istanza != null && VideoService.istanza.mPlayer != null && VideoService.istanza.mState == VideoService.State.Playing)
					VideoService.istanza.holder = holder;
			}
		});
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Posted to the UI thread, so it runs after this callback returns. startVideoPlayback uses
		// the holder field, not this parameter.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startVideoPlayback();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// doCleanUp runs here as well as in onDestroy, so istanza is null as soon as the activity
		// leaves the foreground.
		releaseMediaPlayer();
		doCleanUp();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "destroy");
		releaseMediaPlayer();
		doCleanUp();
		
		if (VideoService.istanza != null) {
			// On a worker thread, startBack becomes true for any stored value other than "N"; a
			// missing value or "N" makes it false.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DatabaseHelper db = new DatabaseHelper(getApplicationContext());
					if (db != null) {
						String v = db.getValue("startBack");
						if (v != null && !v.equals("N"))
							VideoService.istanza.startBack = true;
						else
							VideoService.istanza.startBack = false;
					}
					db.close();
				}
			}).start();
		}		
		super.onDestroy();
	}

	private void releaseMediaPlayer() {
	}

	/**
	 * Zeroing the size makes the next startVideoPlayback read it again from the surface frame.
	 */
	private void doCleanUp() {
		istanza = null;

		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		if (holder != null) {
			// A size still unknown is taken from the surface frame, for example 1920 by 1080 for a
			// full-screen surface.
			if (mVideoWidth == 0 || mVideoHeight == 0) {
				mVideoWidth = holder.getSurfaceFrame().width();
				mVideoHeight = holder.getSurfaceFrame().height();
			}
			if (VideoService.istanza != null && VideoService.istanza.mPlayer != null) {
				// The player is paused before the reload so the replay below starts from a known
				// position.
				if (VideoService.istanza.mState == VideoService.State.Playing) {
					try {
						VideoService.istanza.mPlayer.pause();
					} catch (java.lang.IllegalStateException e) {}
					VideoService.istanza.mState = VideoService.State.Paused;
				}
				// A path that differs from the current datasource replaces it and its title and
				// starts from 0. The extras are cleared so a later surface does not restart this
				// item.
				if (getIntent().getExtras() != null
						&& getIntent().getExtras().getString("path") != null
						&& !getIntent().getExtras().getString("path").equals(
								VideoService.istanza.datasource)) {
					VideoService.istanza.seekTo = 0;
					VideoService.istanza.datasource = getIntent().getExtras()
							.getString("path");
					VideoService.istanza.title = getIntent().getExtras().getString(
							"title");

					getIntent().replaceExtras((Bundle) null);
				} else {
					// With no new path, the current position is kept, or 0 if the player throws.
					try {
						VideoService.istanza.seekTo = VideoService.istanza.mPlayer.getCurrentPosition();
					} catch (java.lang.IllegalStateException e) {
						VideoService.istanza.seekTo = 0;
					}
				}
				VideoService.istanza.holder = holder;
				VideoService.istanza.playNextSong(VideoService.istanza.datasource, false);
			} else {
				// With no player, a path extra is passed on through a URL action carrying all
				// extras; otherwise a plain PLAY action is sent.
				nostart = true;
				if (getIntent().getExtras() != null
						&& getIntent().getExtras().getString("path") != null) {
					Intent i = new Intent("it.nordavik.videoplayer.action.URL").setPackage(getPackageName());
					i.putExtras(getIntent().getExtras());
					startService(i);
					if (VideoService.istanza != null)
						VideoService.istanza.title = getIntent().getExtras().getString(
							"title");
					// The item is handed over once; a new surface goes on with what plays then.
					getIntent().replaceExtras((Bundle) null);
				} else
					startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
			}
			// The controller is attached in both branches, anchored to its container and driven
			// through this activity's control methods.
			mController.setMediaPlayer(this);
			mController.setAnchorView(controllerContainer);
			mController.setEnabled(true);
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * These getters return 0 when the service or player is missing, during Preparing, or when the
	 * player throws, so the controller sees no progress while preparing.
	 */
	@Override
	public int getBufferPercentage() {
		try {
			if (VideoService.istanza != null && VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
				return VideoService.istanza.mCurrentBufferPercentage;
		} catch (java.lang.IllegalStateException e) {}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		try {
			if (VideoService.istanza != null
					&& VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
				return VideoService.istanza.mPlayer.getCurrentPosition();
		} catch (java.lang.IllegalStateException e) {}
		return 0;
	}

	@Override
	public int getDuration() {
		try {
			if (VideoService.istanza != null
					&& VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
				return VideoService.istanza.mPlayer.getDuration();
		} catch (java.lang.IllegalStateException e) {}
		return 0;
	}

	@Override
	public boolean isPlaying() {
		// Reports false in the same cases in which the getters return 0.
		boolean playing = false;
		try {
			playing = ((VideoService.istanza != null
					&& VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing) ? VideoService.istanza.mPlayer
					.isPlaying() : false);
		} catch (java.lang.IllegalStateException e) {}
		return playing;
	}
	/**
	 * True when a player exists and the state is Stopped or Paused; a paused item counts too.
	 */
	public boolean isComplete() {
		try {
			return (VideoService.istanza != null
					&& VideoService.istanza.mPlayer != null) && (VideoService.istanza.mState == VideoService.State.Stopped
					|| VideoService.istanza.mState == VideoService.State.Paused);
		} catch (java.lang.IllegalStateException e) {
			return false;
		}
	}

	@Override
	public void pause() {
		if (VideoService.istanza != null
				&& VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
			try {
				VideoService.istanza.mPlayer.pause();
			} catch (java.lang.IllegalStateException e) {}
	}

	@Override
	public void seekTo(final int position) {
		// The condition is checked again on the worker thread because the player or its state can
		// change before the thread runs.
		if (VideoService.istanza != null && VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (VideoService.istanza != null && VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
							VideoService.istanza.mPlayer.seekTo(position);
					} catch (java.lang.IllegalStateException e) {
						
					}
				}
			}).start();
		}
	}

	@Override
	public void start() {
		if (VideoService.istanza != null && VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
			try {
				VideoService.istanza.mPlayer.start();
			} catch (java.lang.IllegalStateException e) {}
	}
	
	/**
	 * Stops on a worker thread only when a player exists and is not preparing; exceptions are
	 * ignored.
	 */
	public void stop() {
		if (VideoService.istanza != null && VideoService.istanza.mPlayer != null && VideoService.istanza.mState != VideoService.State.Preparing)
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						VideoService.istanza.mPlayer.stop();
					} catch (java.lang.IllegalStateException e) {}
				}
			}).start();
	}


	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		if (mController != null) {
			// Only ACTION_UP acts, and returning true for every event keeps the gesture delivered
			// here until ACTION_UP. On a 1000 by 500 container, x up to 220 with y below 350 is
			// the left zone and x from 780 with y below 350 is the right one. The multiplication
			// comes before the division, so the integer bounds keep their precision.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				// Taps on the side edges change item; elsewhere they show the controller
				if(mController.isShowing()) {
					mController.hide();
					visualizzaTitolo = 0;
				} else if(event.getX() <= (l.getWidth() * 22 / 100) && event.getY() < (l.getHeight() * 70 / 100)
						&& VideoService.istanza != null) {
					VideoService.istanza.playNextSong(null, true);

					if(!no_fullscreen_title)
						visualizzaTitolo = 4;
				} else if(event.getX() >= (l.getWidth() * 78 / 100) && event.getY() < (l.getHeight() * 70 / 100)
						&& VideoService.istanza != null) {
					VideoService.istanza.playNextSong(null, false);

					if(!no_fullscreen_title)
						visualizzaTitolo = 4;
				} else {
					// A centre tap shows the controller only when a player exists. It refills the
					// counter even when no_fullscreen_title is set and reveals a hidden title at
					// once.
					if(VideoService.istanza != null && VideoService.istanza.mPlayer != null) {
						mController.show();
					}
					
			        visualizzaTitolo = 4;
			        
			        if(txtTitle.getVisibility() == View.INVISIBLE && VideoListService.istanza != null) {
		                txtTitle.setVisibility(View.VISIBLE);
		                txtTitle.setText(VideoListService.istanza.getTitle());
			        }
				}
			}
		}
		
		return true;
	}

	/**
	 * Posted to the UI thread. In music mode all four views are shown with the position and tags;
	 * otherwise the title counter decides what is visible.
	 */
	public void updateSong() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(VideoListService.istanza != null && VideoListService.istanza.isMusic()) {
					txtSize.setVisibility(View.VISIBLE);
					txtTitle.setVisibility(View.VISIBLE);
					album.setVisibility(View.VISIBLE);
					artist.setVisibility(View.VISIBLE);
					
					if (VideoService.istanza != null
							&& VideoService.istanza.mPlayer != null && VideoService.istanza.mState == VideoService.State.Playing) {
						// Milliseconds are split into hours, minutes and seconds. 3725400 gives
						// 3725 s, then 5 s and 62 min, that is 2 min and 1 h, shown as "1:02:05";
						// 65000 gives "01:05". Hours appear only when above 0 and are not padded.
						int durata = VideoService.istanza.mPlayer.getCurrentPosition();
						durata /= 1000;
						int secondi = durata % 60;
						durata /= 60;
						int minuti = durata % 60;
						int ore = durata / 60;
						String d = "";
	
						if (ore > 0) {
							d += "" + ore + ":";
						}
	
						if (minuti < 10)
							d += "0";
	
						d += "" + minuti + ":";
	
						if (secondi < 10)
							d += "0";
	
						d += "" + secondi;
						txtSize.setText(d);
					} else {
						txtSize.setText("00:00");
					}
					if (VideoListService.istanza != null) {
						txtTitle.setText(VideoListService.istanza.getTitle());
						album.setText(VideoListService.istanza.getAlbum());
						artist.setText(VideoListService.istanza.getArtist());
					}
				} else {
				    // Each call decrements the counter. When VideoListService is absent the
				    // counter still drops but the views are left as they are.
				    if (visualizzaTitolo > 0) {
				        visualizzaTitolo--;
						if (VideoListService.istanza != null) {
			                txtTitle.setVisibility(View.VISIBLE);
			                txtTitle.setText(VideoListService.istanza.getTitle());
			                txtSize.setVisibility(View.INVISIBLE);
			                album.setVisibility(View.INVISIBLE);
			                artist.setVisibility(View.INVISIBLE);
						}
				    } else {
				    	txtSize.setVisibility(View.INVISIBLE);
				    	txtTitle.setVisibility(View.INVISIBLE);
				    	album.setVisibility(View.INVISIBLE);
				    	artist.setVisibility(View.INVISIBLE);
				    }
				}
			}
		});
	}
	
	/**
	 * Static, so it works from any caller. It finishes the other activities and stops the list
	 * service when each exists, but leaves this activity and VideoService alone; the exit menu
	 * item finishes this one itself.
	 */
	public static void altAll() {
		if(BiggerPlayer.istanza != null) {
			BiggerPlayer.istanza.finish();
		}

		if(VideoListService.istanza != null) {
			VideoListService.istanza.stopSelf();
		}

		if(FolderList.istanza != null) {
			FolderList.istanza.finish();
		}

		if(PlaylistList.istanza != null) {
			PlaylistList.istanza.finish();
		}

		if(VideoList.istanza != null) {
			VideoList.istanza.finish();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ID_MENU_HOME, 0, R.string.home).setIcon(
				R.drawable.home_menu);
		menu.add(0, ID_MENU_OPTION, 0, R.string.option).setIcon(
				R.drawable.option_menu);
		menu.add(0, ID_MENU_LIST, 0, R.string.golist).setIcon(
				R.drawable.list_menu);
		menu.add(0, ID_MENU_BIGGER_PLAYER, 0, R.string.carmode).setIcon(
				R.drawable.car_menu);
		MenuItem item4 = menu.add(0, ID_MENU_EXIT, 0, R.string.exitOption);
		item4.setIcon(R.drawable.quit_menu);
		// Numeric shortcut '5' and alphabetic shortcut 'x' trigger the exit item from a keyboard.
		item4.setShortcut('5', 'x');
	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == ID_MENU_EXIT) {
			altAll();
			finish();
		} else if(item.getItemId() == ID_MENU_BIGGER_PLAYER) {
			// With the list activity alive, the new screen is started from its context and this
			// activity finishes; otherwise it is started from here and this one stays.
			if(VideoList.istanza != null) {
				startActivity(new Intent(VideoList.istanza, BiggerPlayer.class));
				finish();
			} else
				startActivity(new Intent(this, BiggerPlayer.class));
		} else if(item.getItemId() == ID_MENU_HOME) {
			if(VideoList.istanza != null) {
				startActivity(new Intent(VideoList.istanza, FolderList.class));
				finish();
			} else
				startActivity(new Intent(this, FolderList.class));
		} else if(item.getItemId() == ID_MENU_OPTION) {
			startActivity(new Intent(this, Option.class));
		} else if(item.getItemId() == ID_MENU_LIST) {
			startActivity(new Intent(this, VideoList.class));
		}
	
		else
			result = false;
		return result;
	}

	/**
	 * Fixed answers for the controller: it always reports full screen, toggling does nothing, and
	 * the audio session id is 0.
	 */
	@Override
	public boolean isFullScreen() {
		return true;
	}

	@Override
	public void toggleFullScreen() {
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
