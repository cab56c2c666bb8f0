package it.nordavik.videoplayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.RejectedExecutionException;

public class VideoService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {
    // The tag we put on debug messages
    final static String TAG = "BackgroundVideoPlayer";

    // Intent actions handled by this service
    public static final String ACTION_TOGGLE_PLAYBACK = "it.nordavik.videoplayer.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "it.nordavik.videoplayer.action.PLAY";
    public static final String ACTION_PAUSE = "it.nordavik.videoplayer.action.PAUSE";
    public static final String ACTION_STOP = "it.nordavik.videoplayer.action.STOP";
    public static final String ACTION_SKIP = "it.nordavik.videoplayer.action.SKIP";
    public static final String ACTION_REWIND = "it.nordavik.videoplayer.action.REWIND";
    public static final String ACTION_URL = "it.nordavik.videoplayer.action.URL";
    public static final String ADD_HOLDER = "it.nordavik.videoplayer.action.HOLDER";
    String datasource;
    protected int mCurrentBufferPercentage;
    /**
     * This is 10% of full volume, used while another app holds transient focus.
     */
    public static final float DUCK_VOLUME = 0.1f;
    public static VideoService istanza = null;
    public int seekTo = 0;
    public SurfaceHolder holder = null;

    private boolean loss;

    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // percent ranges from 0 to 100.
            mCurrentBufferPercentage = percent;
        }
    };


    public enum State {
        Retrieving, // retrieving the media to play
        Stopped, // media player is stopped and not prepared to play
        Preparing, // media player is preparing...
        Playing, // playback active (media player ready!)
        Paused
        // playback paused (media player ready!)
    };

    /**
     * The service starts in Preparing until onCreate sets Stopped.
     */
    public State mState = State.Preparing;

    // title of the song we are currently playing
    public String title = "Titolo";

    // if in Retrieving mode, this flag indicates whether we should start playing
    // immediately
    // when we are ready or not.
    boolean mStartPlayingAfterRetrieve = false;

    // the path or URL that was requested to be played
    String mWhatToPlayAfterRetrieve = null;

    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss, // paused because of audio focus loss
    };

    // why did we pause? (only relevant if mState == State.Paused)
    PauseReason mPauseReason = PauseReason.UserRequest;

    AudioManager mAudioManager;

    // Our media player
    MediaPlayer mPlayer = null;

    // our entry in the notification area
    final int NOTIFICATION_ID = 1;
    NotificationManager mNotificationManager;
    Notification mNotification = null;

    private AlarmManager m_alarmMgr = null;
    private PendingIntent alarmPI = null;

    private PendingIntent renotify = null;


    private int every;

    int mVideoWidth;
    int mVideoHeight;
    long millisec = 0;


    /**
     * Makes sure the media player exists and has been reset. This will create the media
     * player if needed, or reset the existing media player if one already exists.
     */
    void createMediaPlayerIfNeeded() {
        // An existing player is reset rather than recreated, so its listeners and wake mode are
        // kept.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that,
            // the CPU might go to sleep while the song is playing, causing
            // playback to stop.
            //
            // Remember that to use this, we have to declare the
            // android.permission.WAKE_LOCK
            // permission in AndroidManifest.xml.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        } else
            mPlayer.reset();
    }

    private void updateSong()
    {
        // The null checks stop repeated calls from re-arming the alarms. deleteSong resets both
        // fields so the next call arms them again.
        if (alarmPI==null) {
            Intent alarmIntent = new Intent(this, UpdateSong.class);
            alarmPI = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            Calendar calAlarm = Calendar.getInstance();
            calAlarm.add(Calendar.SECOND, 1);
            // The update alarm first fires one second from now and then repeats every 1000 ms.
            long interval=1000;
            m_alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,calAlarm.getTimeInMillis(),interval,alarmPI);
        }


        Log.i(TAG,"Rinotify "+every);
        // Renotify is only armed when the "repeatEvery" setting gave a positive number of seconds.
        if (renotify==null && every>0){
            Intent alarmIntent = new Intent(this, RenotifySong.class);
            renotify = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            Calendar calAlarm = Calendar.getInstance();
            calAlarm.add(Calendar.SECOND, every);
            // With every = 30, the first renotify fires 30 s from now and then repeats every 30000
            // ms.
            long interval=every*1000;
            m_alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,calAlarm.getTimeInMillis(),interval,renotify);
        }
    }

    private void deleteSong(){
        if (m_alarmMgr!=null && alarmPI!=null)
            m_alarmMgr.cancel(alarmPI);
        alarmPI=null;
        if (m_alarmMgr!=null && renotify!=null)
            m_alarmMgr.cancel(renotify);
        renotify=null;
    }

    @Override
    public void onCreate() {
        // Only one instance is kept. The previous one is asked to stop before the static reference
        // is replaced.
        if (istanza!=null)
            istanza.stopSelf();
        m_alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        

        // Failing to get focus only shows a toast. The service still starts.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            // could not get audio focus.
            Toast.makeText(getApplicationContext(), "Audio Not Focus", Toast.LENGTH_SHORT).show();
        }


        istanza = this;

        mState = State.Stopped;


        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        if (db!=null){
            String v = db.getValue("startBack");
            // startBack is false only for a missing value or "N". Any other stored value turns it
            // on.
            if (v==null || v.equals("N"))
                startBack = false;
            else
                startBack = true;

            String app = db.getValue("repeatEvery");
            db.close();
            // A missing or non-numeric "repeatEvery" value leaves every at 0, which disables
            // renotify.
            every = 0;
            if (app!=null)
                try {
                every=Integer.parseInt(app);
            }catch (NumberFormatException e){
                every = 0;
            }

        }

        db.close();

        mMediaButtonReceiverComponent = new ComponentName( this, MusicIntentReceiver.class );
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
    }

    /**
     * Called when we receive an Intent. When we receive an intent sent to us
     * via startService(), this is the method that gets called. So here we
     * react appropriately depending on the Intent's action, which specifies
     * what is being requested of us.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            // A null action is treated as empty so the comparisons cannot throw. Unknown actions
            // are ignored.
            if (action==null) action="";

            if (action.equals(ACTION_TOGGLE_PLAYBACK))
                processTogglePlaybackRequest();
            else if (action.equals(ACTION_PLAY))
                processPlayRequest();
            else if (action.equals(ACTION_PAUSE))
                processPauseRequest();
            else if (action.equals(ACTION_SKIP))
                processSkipRequest();
            else if (action.equals(ACTION_STOP))
                processStopRequest();
            else if (action.equals(ACTION_REWIND))
                processRewindRequest();
            else if (action.equals(ACTION_URL))
                processAddRequest(intent);
            else if (action.equals(ADD_HOLDER))
                processAddHolder();
        }else{
            // A null intent is treated as a play request.
            processPlayRequest();
        }

        return START_NOT_STICKY; // Means we started the service, but don't
        // want it to
        // restart in case it's killed.
    }

    void processAddHolder(){
        if (mPlayer==null) {

            mPlayer = new MediaPlayer();
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            setUpAsForeground("VideoPlayer");
        }
    }

    void processTogglePlaybackRequest() {
        // Every other state, including Preparing and Retrieving, is routed to pause, which only
        // acts on Playing or Retrieving.
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest() {
        // The state is read when the posted task runs on the main thread, not at the moment of the
        // call. processTogglePlaybackRequest therefore does not see the effect synchronously.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (mState == State.Stopped) {
                    // If we're stopped, just go ahead to the next song and start playing
                    playNextSong(null,false);
                } else if (mState == State.Paused) {
                    // If we're paused, just continue playback and restore the
                    // 'foreground service' state.
                    mState = State.Playing;
                    setUpAsForeground(title);
                    configAndStartMediaPlayer();
                    updateSong();
                }

            }
        });
    }

    void processPauseRequest() {
        if (mState == State.Retrieving) {
            // If we are retrieving, don't start playing
            // after we get the next song
            mStartPlayingAfterRetrieve = false;
        }

        if (mState == State.Playing ) {
            // Pause media player and cancel the 'foreground service' state.
            mState = State.Paused;
            // The pause keeps the MediaPlayer but drops foreground status, saves the position and
            // cancels both alarms.
            relaxResources(false); // while paused, we always retain the MediaPlayer
            mPlayer.pause();
            deleteSong();
        }
    }

    void processRewindRequest() {
        if (mState == State.Playing || mState == State.Paused){
            playNextSong(null,true);
        }
    }

    void processSkipRequest() {
        if (mState == State.Playing || mState == State.Paused){
            playNextSong(null,false);
        }
    }

    void processStopRequest() {
        processStopRequest(false);
    }

    void processStopRequest(boolean force) {
        // With force set, the service stops from any state, including Stopped and Preparing.
        if (mState == State.Playing || mState == State.Paused || force) {
            mState = State.Stopped;

            // let go of all resources...
            relaxResources(true);

            // The static reference is cleared before stopSelf, so a new instance's onCreate does
            // not stop this one again.
            istanza = null;

            if (VideoList.istanza !=null)
                VideoList.istanza.playerStop();
            stopSelf();
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the
     * "foreground service" status and notification, the alarms and
     * possibly the MediaPlayer. The current position is saved.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also
     *            be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {

        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // The list position is saved only on a full release. The playback position is saved only
        // while playing.
        if (releaseMediaPlayer && VideoListService.istanza!=null){
            VideoListService.istanza.resumed = false;
            db.putValue("position",""+VideoListService.istanza.position);
        }
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                db.putValue("seekTo", "" + mPlayer.getCurrentPosition());
            }
        }catch (IllegalStateException e){}
        db.close();

        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // The alarms are cancelled and audio focus is abandoned only when the player is
            // released.
            deleteSong();
            mAudioManager.abandonAudioFocus(VideoService.this);
        }
    }

    /**
     * Seeks to the pending position if any, shows the album art for music
     * and starts the media player if it isn't playing yet.
     */
    void configAndStartMediaPlayer() {
        try{
            // A pending seek is applied only when it lies inside the duration, and it is cleared
            // so it runs once.
            if (seekTo>0  && mPlayer!=null && mPlayer.getDuration()>seekTo) {
                mPlayer.seekTo(seekTo);
                seekTo=0;

            }



            // For music, the thumbnail view shows album art over black. For video it is hidden.
            if (mPlayer!=null && !mPlayer.isPlaying()) {
                if (VideoListService.istanza!=null && VideoListService.istanza.isMusic())
                {
                    if (VideoSurface.istanza!=null && VideoSurface.istanza.thumb!=null) {
                        ThumbnailMusicHolder holder = new ThumbnailMusicHolder();

                        holder.thumbnail = VideoSurface.istanza.thumb;
                        holder.album = VideoListService.istanza.getAlbum();
                        holder.artist = VideoListService.istanza.getArtist();
                        holder.con = getApplicationContext();
                        holder.album_id = VideoListService.istanza.getAlbumId();
                        // A negative album id becomes 0 before the album-art URI is built.
                        if (holder.album_id<0) holder.album_id=0;
                        try {
                            new ThumbnailMusicTask(holder).execute();
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                        VideoSurface.istanza.thumb.setBackgroundColor(Color.BLACK);
                        VideoSurface.istanza.thumb.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (VideoSurface.istanza!=null && VideoSurface.istanza.thumb!=null)
                        VideoSurface.istanza.thumb.setVisibility(View.INVISIBLE);
                }
                // Focus is asked again on each start, since releasing the player abandons it.
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                mPlayer.start();
                if (VideoSurface.istanza!=null && VideoSurface.istanza.mController!=null)
                    VideoSurface.istanza.setControllerEnable(true);
                setUpAsForeground(title);
            }
        }catch (Exception e){

            // Log.e rejects a null message, and getLocalizedMessage can return null.
            try {
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            }catch (NullPointerException npe){}
            // Any failure while starting moves on to the next song.
            playNextSong(null,false);
        }

    }

    // Plays the path or URL given in the "path" extra of the Intent,
    // with the optional "title" extra as the title.
    void processAddRequest(Intent intent) {
        Bundle b = intent.getExtras();
        mWhatToPlayAfterRetrieve = b.getString("path");
        title = b.getString("title");
        if (title==null) title = "Titolo";
        mStartPlayingAfterRetrieve = true;
        // In Preparing or Retrieving, the path and title are stored but nothing is played yet.
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped)
            playNextSong(mWhatToPlayAfterRetrieve,false);
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    // A zero dimension is ignored, so the previous size is kept.
    if (width == 0 || height == 0) {
        Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        return;
    }

    mVideoWidth = width;
    mVideoHeight = height;
    }

    /**
     * Starts playing the next (or previous) song of the current list, or a
     * specific URL or path.
     * @param url String URL to play. Specify null in this parameter to play
     *            the next song of the list.
     * @param prev true to move to the previous song of the list instead of the next one
     */
    void playNextSong(String url, boolean prev) {

        try {
            if ((VideoSurface.istanza != null) && (VideoSurface.istanza.mController != null))
                VideoSurface.istanza.setControllerEnable(false);
            // While a prepare is pending, every request is dropped with a toast, so a skip or
            // rewind during preparation is lost.
            if (mState == State.Preparing) {
                try {
                    // Toast throws a RuntimeException when called from a thread without a Looper,
                    // which is the case when reached from a worker thread, such as the one in onError.
                    Toast.makeText(getApplicationContext(), R.string.in_preparing, Toast.LENGTH_SHORT).show();
                }catch (RuntimeException e){}
            } else {
                updateSong();
                // The list is only advanced when no explicit path is given and at least one cursor
                // is loaded.
                if (url == null && VideoListService.istanza!=null && (VideoListService.istanza.videoCursor!=null || VideoListService.istanza.musicCursor!=null) ) {
                    seekTo = 0;
                    if (prev)
                        VideoListService.istanza.getPrevius();
                    else
                        VideoListService.istanza.getNext();
                    // If the list has moved past its last entry, nothing is prepared and the
                    // current state is left unchanged.
                    if (VideoListService.istanza.position >= VideoListService.istanza.getCount()) {
                        try {
                            Toast.makeText(getApplicationContext(), "No Songs", Toast.LENGTH_LONG).show();
                            return;
                        } catch (RuntimeException e) {
                            return;
                        }
                    }
                    url = VideoListService.istanza.getPath();
                    title = VideoListService.istanza.getTitle();
                }else if (url!=null && VideoListService.istanza!=null){
                    // An explicit path marks the list as resumed, so its own position is not
                    // advanced here.
                    VideoListService.istanza.resume = true;
                    VideoListService.istanza.resumed = true;
                }

                // The state is set to Stopped before relaxResources so the saved position and
                // foreground state match a stopped player. The player itself is kept and reset
                // below.
                mState = State.Stopped;
                relaxResources(false); // release everything except MediaPlayer

                datasource = url;
                createMediaPlayerIfNeeded();
                if (holder==null && VideoSurface.istanza!=null)
                    holder = VideoSurface.istanza.holder;
                try {
                    // A null holder is accepted and gives audio-only playback. If the holder is
                    // rejected it is cleared, so the next call fetches it again from VideoSurface.
                    mPlayer.setDisplay(holder);
                }catch (IllegalArgumentException e){
                    holder = null;
                }

                mState = State.Preparing;

                try {
                    if (url == null)
                    {
                        // Nothing to play leaves the player stopped, so later requests act.
                        mState = State.Stopped;
                        try {
                            Toast.makeText(getApplicationContext(), "No Songs", Toast.LENGTH_LONG).show();
                            return;
                        }catch (RuntimeException e){
                            return;
                        }
                    }
                    mPlayer.setDataSource(url);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mState = State.Stopped;
                    return;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // A missing or unreadable file leaves the player stopped, so later requests act.
                    e.printStackTrace();
                    mState = State.Stopped;
                    return;
                }


                if (mPlayer==null) {
                    createMediaPlayerIfNeeded();
                    if (holder == null && VideoSurface.istanza != null)
                        holder = VideoSurface.istanza.holder;
                    try {
                        mPlayer.setDisplay(holder);
                    } catch (IllegalArgumentException e) {
                        holder = null;
                    }

                    mState = State.Preparing;

                    try {
                        if (url == null)
                        {
                            try {
                                Toast.makeText(getApplicationContext(), "No Songs", Toast.LENGTH_LONG).show();
                                return;
                            }catch (RuntimeException e){
                                return;
                            }
                        }
                        mPlayer.setDataSource(url);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (mPlayer!=null) {
                    // Preparation completes in onPrepared, which starts playback.
                    mPlayer.prepareAsync(); // prepare async to not block main thread
                    if (VideoList.istanza!=null)
                    try {

                        // playNextSong can run on a worker thread. A RuntimeException from
                        // updateDisplay, such as touching views off the main thread, falls back to
                        // updateDisplayThread.
                        VideoList.istanza.updateDisplay();
                    }catch (RuntimeException e){
                        try {

                            VideoList.istanza.updateDisplayThread();
                        }catch (RuntimeException e1){}
                    }
                }else {
                    try {
                        Toast.makeText(getApplicationContext(), R.string.in_preparing, Toast.LENGTH_SHORT).show();
                    }catch (RuntimeException e){}
                }
            }
        }
        catch (IllegalStateException e1) {
            try {
                Toast.makeText(getApplicationContext(), R.string.in_preparing, Toast.LENGTH_SHORT).show();
            }catch (RuntimeException e){}
        }
    }

    /** Called when media player is done playing current video. */
    public void onCompletion(MediaPlayer player) {

        // done playing video: queue up another one.
        playNextSong(null,false);
    }

    public void onPrepared(MediaPlayer mp) {
        // The layout is only resized when a surface is attached. Audio-only playback skips it.
        if (holder!=null && VideoSurface.istanza!=null) {
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            int screenHeight = VideoSurface.istanza.l.getHeight();
            int screenWidth = VideoSurface.istanza.l.getWidth();

            // A 1280x720 video gives 1.78. On a layout 1000 wide and 480 tall, the video becomes
            // 853x480 and each side padding is (1000-853)/2 = 73.
            float videoProportion = (float) mVideoWidth / (float) mVideoHeight;
            float screenProportion = (float) screenWidth / (float) screenHeight;

            // Check if the Width or the Height is out
            if (videoProportion < screenProportion) {
                // The video is narrower than the screen. Keep the screen height and adjust the
                // video width.
                mVideoWidth = (int) (((float) screenHeight) * videoProportion);
                mVideoHeight = screenHeight;
            } else {
                // The video is wider than the screen. Keep the screen width and adjust the height.
                mVideoHeight = (int) (((float) screenWidth) / videoProportion);
                mVideoWidth = screenWidth;
            }

            // The padding is split equally between the sides so the scaled video stays centred.
            int paddingWidth = (screenWidth - mVideoWidth) / 2;
            int paddingHeight = (screenHeight - mVideoHeight) / 2;
            VideoSurface.istanza.l.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
        }
        // The state becomes Playing before configAndStartMediaPlayer, which then starts the player
        // if it is not already running.
        mState = State.Playing;
        configAndStartMediaPlayer();

    }

    void updateNotification(String text) {
        PendingIntent pi = PendingIntent.getActivity(
                getApplicationContext(), 0, new Intent(
                        getApplicationContext(), VideoList.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(getApplicationContext(),
                "BackgroundVideoPlayer", text, pi);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void repeatNotification(){
        // Stopping and starting foreground re-posts the same notification. This only happens while
        // playing.
        if (mState == State.Playing){
            stopForeground(true);
            startForeground(NOTIFICATION_ID,mNotification);
        }
    }

    /**
     * Configures service as a foreground service. A foreground service is a
     * service that's doing something the user is actively aware of (such as
     * playing music), and must appear to the user as a notification. That's why
     * we create the notification here.
     */
    void setUpAsForeground(String text) {
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                0, new Intent(getApplicationContext(), VideoList.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification = new Notification();
        mNotification.tickerText = text;
        mNotification.icon = R.drawable.ic_launcher;
        // The ongoing flag keeps the notification from being cleared while the service is in the
        // foreground.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.setLatestEventInfo(getApplicationContext(),
                "BackgroundVideoPlayer", text, pi);
        startForeground(NOTIFICATION_ID, mNotification);
    }

    int errors = 0;
    public boolean background = true;
    boolean startBack;

    /**
     * Called when there's an error playing media. We warn the user about the
     * error and move on to the next song; after three errors the service stops.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // The error count carries across songs and is only cleared when it reaches three, so three
        // failures in total stop the service. Returning true marks the error as handled, so
        // MediaPlayer does not also call onCompletion.
        errors++;
        Toast.makeText(getApplicationContext(), R.string.videoerror,
                Toast.LENGTH_SHORT).show();
        if (errors>=3) {
            errors = 0;
            stopSelf();
            return true;
        }


        // Recovery runs off the calling thread. The player is fully released first, so
        // playNextSong builds a fresh MediaPlayer instead of resetting the one that failed.
        new Thread(new Runnable() {
            @Override
            public void run() {

                mState = State.Stopped;
                relaxResources(true);

                playNextSong(null,false);

            }
        }).start();

        return true;
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    ComponentName mMediaButtonReceiverComponent;
    public void onDestroy() {

        // Service is being killed, so make sure we release our resources
        mState = State.Stopped;
        relaxResources(true);

        if (mAudioManager!=null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
            mAudioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
        // The listener stays registered until the reported position reaches the target.
        if (arg0.getCurrentPosition()>=seekTo) {
            arg0.setOnSeekCompleteListener(null);
            configAndStartMediaPlayer();
            seekTo=0;
        }
    }


    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (loss) {
                    processPlayRequest();
                    if (mPlayer != null && mPlayer.isPlaying())
                        mPlayer.setVolume(1.0f, 1.0f);
                    loss = false;
                }
                break;

            // The fall-through is intended: permanent and transient loss are both handled as a
            // pause.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause playback
                if (mPlayer != null && mPlayer.isPlaying()) {
                    loss = true;
                    processPauseRequest();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mPlayer != null && mPlayer.isPlaying()) mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                // loss is set even when nothing is playing, so a later gain still calls
                // processPlayRequest.
                loss = true;
                break;


        }

    }

    private static class ThumbnailMusicHolder
    {
        public ImageView thumbnail;
        public String album;
        public String artist;
        public Context con;
        public long album_id;
    }

    private static class ThumbnailMusicTask extends AsyncTask<Void, Void, Bitmap> {


        private String filename;
        private ThumbnailMusicHolder mHolder;
        private int mPosition;

        public ThumbnailMusicTask(ThumbnailMusicHolder h)
        {
            mHolder = h;
        }

        protected Bitmap doInBackground(Void... param) {
            Bitmap bmThumbnail = null;

            try {
                Youtube yt = new Youtube(mHolder.con);
                bmThumbnail =yt.getUriFromAlbumName(mHolder.artist,mHolder.album);
                // The online lookup comes first, then the device album art, then the bundled
                // cover.
                if (bmThumbnail == null ) {
                    // fall back to the album art stored on the device
                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                    Uri uri = ContentUris.withAppendedId(sArtworkUri, mHolder.album_id);

                    ContentResolver res = mHolder.con.getContentResolver();
                    InputStream in = res.openInputStream(uri);
                    bmThumbnail = BitmapFactory.decodeStream(in);
                    in.close();
                }
            }catch (Exception e){

                // Any failure while reading device art retries the online lookup.
                Youtube yt = new Youtube(mHolder.con);
                bmThumbnail =yt.getUriFromAlbumName(mHolder.artist,mHolder.album);

            }
            finally {
                // default cover, used only when no album art was found
                if (VideoList.istanza!=null) {
                    // The default cover needs the VideoList resources, so it is only used while
                    // that activity exists.
                    Bitmap defaultThumbnail = BitmapFactory.decodeResource(VideoList.istanza.getResources(), R.drawable.media_cdrom_audio);
                    if (bmThumbnail==null)
                        bmThumbnail = defaultThumbnail;
                }
            }
            return bmThumbnail;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result leaves the current image unchanged.
            if (result != null) {
                mHolder.thumbnail.setImageBitmap(result);
            }
        }
    }
}
