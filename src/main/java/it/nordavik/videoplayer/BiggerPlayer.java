/*
 * Full-screen landscape player controls: buttons, the seek bar and media keys drive playback by
 * sending action intents to this app's services or by calling the running playback service
 * directly. The public updateSong shows the current title, artist, album, position and duration.
 * State is shared through static istanza fields. This screen publishes itself in istanza, reads
 * VideoService.istanza for the player and reads VideoListService.istanza for the queue and repeat
 * flag. When no playback service exists yet, Play, Previous, Next and the play-pause keys first
 * copy the list screen's cursors, error files and filters into the list service and reset its
 * position to -1, then request PLAY. Settings from DatabaseHelper pick the landscape direction and
 * a day-based flag that hides the ad banner.
 */
package it.nordavik.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adsdk.sdk.banner.AdView;

import it.nordavik.videoplayer.VideoService.State;

import java.util.Calendar;
import java.util.Vector;

public class BiggerPlayer extends Activity{
    /**
     * Set in onCreate to the newest screen, which first finishes any older one, so other classes
     * reach the screen that was opened last.
     */
    public static BiggerPlayer istanza=null;

    /**
     * Banner view, looked up in onCreate and released in onDestroy.
     */
    public AdView adView;

    private TextView songTitle;
    private TextView timeLeft;

    /**
     * Menu item ids that onOptionsItemSelected compares against; onCreateOptionsMenu adds items
     * for HOME, OPTION, LIST and EXIT.
     */
    private final int ID_MENU_EXIT=1;
    private final int ID_MENU_OPTION=2;
    private final int ID_MENU_SEARCH=3;
    private final int ID_MENU_SEARCH_FOLDER=4;
    private final int ID_MENU_HOME=5;
    private final int ID_MENU_LIST=6;

    private ImageButton mPlay;
    private ImageButton mStop;
    private ImageButton mPrevious;
    private ImageButton mNext;
    private ImageButton mRepeat;
    private ImageButton mVideo;
    private ImageButton mGoCurrent;

    private TextView mArtist;
    private TextView mAlbum;

    private SeekBar seekBar;

    /**
     * Runs after onCreate and onStart, so the buttons already exist when updateDisplay sets the
     * play image.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateDisplay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The older screen is finished before this one takes over istanza; its onDestroy then sees
        // a different istanza and leaves it alone.
        if (istanza!=null){
            istanza.finish();
        }
        super.onCreate(savedInstanceState);
        istanza=this;
        String reverse=null;
        DatabaseHelper db=new DatabaseHelper(this.getApplicationContext());
        if (db!=null){
            reverse=db.getValue("ReverseLandscape");
        }
        // A ReverseLandscape value of S, in either case, selects reverse landscape; a missing key
        // or any other value gives normal landscape.
        if (reverse!=null && reverse.equalsIgnoreCase("S")){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Must come before setContentView, because Android rejects a window feature requested
        // after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_big);
        songTitle=(TextView)this.findViewById(R.id.songTitle);
        timeLeft=(TextView)this.findViewById(R.id.timeLeft);
        mPlay=(ImageButton)this.findViewById(R.id.play);
        mStop=(ImageButton)this.findViewById(R.id.stop);
        mVideo=(ImageButton)this.findViewById(R.id.vedi_video);
        mAlbum=(TextView)this.findViewById(R.id.album);
        mArtist=(TextView)this.findViewById(R.id.artist);
        mPrevious=(ImageButton)this.findViewById(R.id.previous);
        mNext=(ImageButton)this.findViewById(R.id.next);
        mRepeat=(ImageButton)this.findViewById(R.id.repeat);
        seekBar=(SeekBar)this.findViewById(R.id.seekBar);
        seekBar.getProgressDrawable();
        // The player seeks only when the user lets go of the thumb; onProgressChanged does
        // nothing, so dragging only moves the bar. Progress is in milliseconds because updateSong
        // sets the bar's maximum to the player's duration.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            boolean touch=false;

            public void onStopTrackingTouch(SeekBar arg0) {
                // Read on the UI thread and captured as final so the seek thread gets the release
                // position.
                final int progress=arg0.getProgress();
                touch=true;
                if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null && touch){
                    (new Thread(new Runnable(){

                        public void run(){
                            VideoService.istanza.mPlayer.seekTo(progress);
                        }

                    })).start();
                    touch=false;
                }
            }

            public void onStartTrackingTouch(SeekBar arg0) {
                touch=true;
            }

            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
            }

        });
        // The repeat icon follows the list service's flag; with no list service it keeps the
        // layout's image.
        if (VideoListService.istanza!=null){
            if (VideoListService.istanza.repeat){
                mRepeat.setImageResource(R.drawable.repeat_big_on);
            }else{
                mRepeat.setImageResource(R.drawable.repeat_big);
            }
        }

        //AD

        adView=(AdView)this.findViewById(R.id.adView);
        adView.setAdspaceHeight(50);

        adView.setAdListener(new VideoAdListener(adView,this.getApplicationContext()));


        // A device whose Android id is in this fixed list never shows the banner and is exempt
        // from the noAds reset below.
        String android_id = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Vector<String> devices=new Vector<String>();
        devices.add("bb199666c79a1fd3");

        if (devices.contains(android_id)){
            adView.setVisibility(View.GONE);
        }
        // noAds holds a day of the month. If it equals today's day, the banner is hidden.
        // Otherwise, for example 12 stored and read on the 13th, or text that fails to parse and
        // leaves dayAds at 0, which no day matches, the key is deleted and the clickbanner toast
        // is shown. Only the day number is compared, so 12 also matches the 12th of a later month.
        if (db!=null){
            String v=db.getValue("noAds");
            if (v!=null && !v.equals("")){
                int day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                int dayAds=0;
                try{
                    dayAds=Integer.parseInt(v);
                }catch(NumberFormatException e){
                }
                if (dayAds!=day && !devices.contains(android_id)){
                    db.deleteValue("noAds");
                    Toast.makeText(this, R.string.clickbanner, Toast.LENGTH_LONG).show();
                }else{
                    adView.setVisibility(View.GONE);
                }
            }
            db.close();
        }

        // Flips repeat on the list service and swaps the icon to match; without a list service a
        // click does nothing.
        mRepeat.setOnClickListener(new OnClickListener(){


            public void onClick(View arg0) {
                if (VideoListService.istanza!=null){
                    VideoListService.istanza.repeat=!VideoListService.istanza.repeat;
                    if (VideoListService.istanza.repeat){
                        mRepeat.setImageResource(R.drawable.repeat_big_on);
                    }else{
                        mRepeat.setImageResource(R.drawable.repeat_big);
                    }
                }
            }

        });

        mPlay.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {
                // PAUSE is sent only when the player exists and reports playing; in every other
                // case PLAY is sent. The icon changes right away, before the service has acted on
                // the intent.
                if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null &&  VideoService.istanza.mPlayer.isPlaying()){
                    // setPackage limits each action intent to components of this app.
                    BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.PAUSE").setPackage(getPackageName()));
                    ((ImageButton)v).setImageResource(R.drawable.play_big);
                }else{
                    // With no playback service yet, the list service is seeded from the list
                    // screen's cursors, error files and filters, with position reset to -1, before
                    // PLAY starts it.
                    if (VideoService.istanza==null && VideoListService.istanza!=null && VideoList.istanza!=null){
                        VideoListService.istanza.position=-1;
                        VideoListService.istanza.videoCursor=VideoList.istanza.videoCursor;
                        VideoListService.istanza.musicCursor=VideoList.istanza.musicCursor;
                        VideoListService.istanza.errorfiles=VideoList.istanza.errorfiles;
                        VideoListService.istanza.filterName=VideoList.istanza.filterName;
                        VideoListService.istanza.filterFolder=VideoList.istanza.filterFolder;
                        VideoListService.istanza.filterFolderMusic=VideoList.istanza.filterFolderMusic;
                        BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
                    }else{
                        BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
                    }
                    ((ImageButton)v).setImageResource(R.drawable.pause_big);
                }
            }

        });
        // Previous starts playback through PLAY when no playback service exists; then, if the
        // service object is present, it calls playNextSong with true as the second argument, while
        // Next passes false.
        mPrevious.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {

                if (VideoService.istanza==null && VideoListService.istanza!=null && VideoList.istanza!=null){
                    VideoListService.istanza.position=-1;
                    VideoListService.istanza.videoCursor=VideoList.istanza.videoCursor;
                    VideoListService.istanza.musicCursor=VideoList.istanza.musicCursor;
                    VideoListService.istanza.errorfiles=VideoList.istanza.errorfiles;
                    VideoListService.istanza.filterName=VideoList.istanza.filterName;
                    VideoListService.istanza.filterFolder=VideoList.istanza.filterFolder;
                    VideoListService.istanza.filterFolderMusic=VideoList.istanza.filterFolderMusic;
                    BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
                    mPlay.setImageResource(R.drawable.pause_big);
                }
                if (VideoService.istanza!=null){
                    VideoService.istanza.playNextSong(null, true);
                }
            }

        });

        mNext.setOnClickListener(new OnClickListener(){


            public void onClick(View v) {
                if (VideoService.istanza==null && VideoListService.istanza!=null && VideoList.istanza!=null){
                    VideoListService.istanza.position=-1;
                    VideoListService.istanza.videoCursor=VideoList.istanza.videoCursor;
                    VideoListService.istanza.musicCursor=VideoList.istanza.musicCursor;
                    VideoListService.istanza.errorfiles=VideoList.istanza.errorfiles;
                    VideoListService.istanza.filterName=VideoList.istanza.filterName;
                    VideoListService.istanza.filterFolder=VideoList.istanza.filterFolder;
                    VideoListService.istanza.filterFolderMusic=VideoList.istanza.filterFolderMusic;
                    BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
                    mPlay.setImageResource(R.drawable.pause_big);
                }
                if (VideoService.istanza!=null){
                    // Same path as Previous, differing only in the false second argument.
                    VideoService.istanza.playNextSong(null, false);
                }
            }

        });

        // The video surface opens only while the player is playing; otherwise a short toast is
        // shown.
        mVideo.setOnClickListener(new OnClickListener(){


            public void onClick(View v) {
                if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null && VideoService.istanza.mPlayer.isPlaying()){
                    Intent myIntent1 = new Intent(BiggerPlayer.this, VideoSurface.class);
                    BiggerPlayer.this.startActivity(myIntent1);
                }else{
                    Toast.makeText(BiggerPlayer.this.getApplicationContext(), R.string.onlyplaying, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mStop.setOnClickListener(new OnClickListener(){
            // Sends STOP and resets the icon to play without checking any state first.
            public void onClick(View v){
                BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.STOP").setPackage(getPackageName()));
                mPlay.setImageResource(R.drawable.play_big);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuItem item1=menu.add(0, ID_MENU_HOME, 0, R.string.home);
        item1.setIcon(R.drawable.home_menu);
        MenuItem item2=menu.add(0, ID_MENU_OPTION, 0, R.string.option);
        item2.setIcon(R.drawable.option_menu);
        MenuItem item0=menu.add(0, ID_MENU_LIST, 0, R.string.golist);
        item0.setIcon(R.drawable.list_menu);
        MenuItem item3=menu.add(0, ID_MENU_EXIT, 0, R.string.exitOption);
        item3.setIcon(R.drawable.quit_menu);
        item3.setShortcut('5', 'x');
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the four known ids; any other id returns false so the framework can
        // handle it elsewhere.
        boolean result=true;
        if (item.getItemId()==ID_MENU_EXIT) {
            // altAll stops both services and closes the other screens; finish then closes this
            // one, which altAll does not touch.
            altAll();
            finish();
        }else if (item.getItemId()==ID_MENU_HOME){
            Intent myIntent = new Intent(this, FolderList.class);
            this.startActivity(myIntent);
        }else if (item.getItemId()==ID_MENU_OPTION){
            Intent myIntent = new Intent(this, Option.class);
            this.startActivity(myIntent);
        }else if (item.getItemId()==ID_MENU_LIST){
            Intent myIntent = new Intent(this, VideoList.class);
            this.startActivity(myIntent);
        }else{
            result=false;
        }
        return result;
    }

    /**
     * Sets the pause image when the player exists and the service state is Playing; in any other
     * state the button keeps its current image.
     */
    public void updateDisplay(){
        if (VideoListService.istanza!=null){
            if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null && VideoService.istanza.mState==State.Playing){
                mPlay.setImageResource(R.drawable.pause);
            }
        }
    }


    /**
     * Can be called from a non-UI thread because all view work is posted with runOnUiThread.
     * Nothing changes unless both services exist, the player exists and the state is Playing.
     */
    public void updateSong(){
        this.runOnUiThread(new Runnable(){

            public void run() {

                try {

                    if (VideoListService.istanza!=null){
                        if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null && VideoService.istanza.mState==State.Playing) {


                            // Artist and album are shown only for music items; for video they are
                            // set to empty text so values from an earlier song do not remain.
                            if (VideoListService.istanza.isMusic()){
                                if (mArtist!=null){
                                    mArtist.setText(VideoListService.istanza.getArtist());
                                }
                                if (mAlbum!=null){
                                    mAlbum.setText(VideoListService.istanza.getAlbum());
                                }

                            }else{
                                if (mArtist!=null){
                                    mArtist.setText("");
                                }
                                if (mAlbum!=null){
                                    mAlbum.setText("");
                                }
                            }
                            String title=VideoListService.istanza.getTitle();
                            songTitle.setText(title);

                            // Both values are in milliseconds, so the duration becomes the bar's
                            // maximum and the position its progress.
                            int tot=VideoService.istanza.mPlayer.getDuration();
                            int durata=VideoService.istanza.mPlayer.getCurrentPosition();
                            if (seekBar!=null){
                                seekBar.setMax(tot);
                                seekBar.setProgress(durata);
                            }

                            // Splits whole seconds into hours, minutes and seconds. Minutes and
                            // seconds are padded to two digits, and hours appear only when
                            // nonzero. For 3725000 ms: 3725 s, seconds 5, 62 min, minutes 2, hours
                            // 1, giving 1:02:05; 65000 ms gives 01:05.
                            durata=durata/1000;
                            int secondi=durata%60;
                            durata=durata/60;
                            int minuti=durata%60;
                            int ore=durata/60;

                            String d="";
                            if (ore>0){
                                d+=ore+":";
                            }
                            if (minuti<10){
                                d+="0";
                            }
                            d+=minuti+":";
                            if (secondi<10){
                                d+="0";
                            }
                            d+=secondi;

                            String t=""+d;
                            // The total duration goes through the same steps, so the label reads,
                            // for example, 01:05/03:20.
                            durata=tot/1000;
                            secondi=durata%60;
                            durata=durata/60;
                            minuti=durata%60;
                            ore=durata/60;

                            d="";
                            if (ore>0){
                                d+=ore+":";
                            }
                            if (minuti<10){
                                d+="0";
                            }
                            d+=minuti+":";
                            if (secondi<10){
                                d+="0";
                            }
                            d+=secondi;

                            timeLeft.setText(t+"/"+d);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, for example from a player call, is printed and this refresh
                    // is skipped; the next call tries again.
                    e.printStackTrace();
                }
            }

        });

    }


    String lastId=null;
    int lastChecked=0;
    @Override
    public void onPostResume() {
        super.onPostResume();
        lastId=null;
        updateDisplay();
        // Picks play or pause from the service state, replacing whatever updateDisplay set just
        // before.
        if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null && VideoService.istanza.mState==State.Playing){
            mPlay.setImageResource(R.drawable.pause_big);
        }else{
            mPlay.setImageResource(R.drawable.play_big);
        }
        if (VideoListService.istanza!=null){
            if (VideoListService.istanza.repeat){
                mRepeat.setImageResource(R.drawable.repeat_big_on);
            }else{
                mRepeat.setImageResource(R.drawable.repeat_big);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Static so other screens can shut the app down. It stops playback through
     * processStopRequest(true), stops the list service, and finishes the folder, playlist and
     * video list screens when each exists. It does not finish this screen.
     */
    public static void altAll(){
        if (VideoService.istanza!=null){
            VideoService.istanza.processStopRequest(true);
        }
        if (VideoListService.istanza!=null){
            VideoListService.istanza.stopSelf();
        }
        if (FolderList.istanza!=null){
            FolderList.istanza.finish();
        }
        if (PlaylistList.istanza!=null){
            PlaylistList.istanza.finish();
        }
        if (VideoList.istanza!=null){
            VideoList.istanza.finish();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner view before the activity is destroyed.
        if (adView!=null){
            adView.release();
        }
        // Clears the static reference so other classes stop calling into a destroyed screen, unless
        // a newer screen has already taken it.
        if (istanza==this) istanza=null;
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result=true;
        int keyCode=event.getKeyCode();
        // Media keys are handled here, on key-down, only while the playback service does not
        // exist. Key-ups, and every key once it runs, go through normal dispatch.
        if (VideoService.istanza==null && event.getAction()==KeyEvent.ACTION_DOWN){
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY){
                // TOGGLE_PLAYBACK goes out first; the branch below then sends PLAY or PAUSE the
                // same way the Play button does and updates the icon.
                this.startService(new Intent("it.nordavik.videoplayer.action.TOGGLE_PLAYBACK").setPackage(getPackageName()));
                if (VideoService.istanza!=null && VideoService.istanza.mPlayer!=null && VideoService.istanza.mPlayer.isPlaying()){
                    BiggerPlayer.this.startService(new Intent("it.nordavik.videoplayer.action.PAUSE").setPackage(getPackageName()));
                    mPlay.setImageResource(R.drawable.play_big);
                }else{
                    if (VideoService.istanza==null && VideoListService.istanza!=null && VideoList.istanza!=null){
                        VideoListService.istanza.position=-1;
                        VideoListService.istanza.videoCursor=VideoList.istanza.videoCursor;
                        VideoListService.istanza.musicCursor=VideoList.istanza.musicCursor;
                        VideoListService.istanza.errorfiles=VideoList.istanza.errorfiles;
                        VideoListService.istanza.filterName=VideoList.istanza.filterName;
                        VideoListService.istanza.filterFolder=VideoList.istanza.filterFolder;
                        VideoListService.istanza.filterFolderMusic=VideoList.istanza.filterFolderMusic;
                        this.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
                    }else{
                        this.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(getPackageName()));
                    }
                    mPlay.setImageResource(R.drawable.pause_big);
                }
            }else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP){
                this.startService(new Intent("it.nordavik.videoplayer.action.STOP").setPackage(getPackageName()));
            }else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT){
                this.startService(new Intent("it.nordavik.videoplayer.action.SKIP").setPackage(getPackageName()));
            }else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                this.startService(new Intent("it.nordavik.videoplayer.action.REWIND").setPackage(getPackageName()));
            }else{
                // Any other key pressed while no playback service exists still goes through normal
                // dispatch, and its result is returned.
                result= super.dispatchKeyEvent(event);
            }
        }else{
            result= super.dispatchKeyEvent(event);
        }
        // True for a handled media key, which consumes the event.
        return result;
    }

}
