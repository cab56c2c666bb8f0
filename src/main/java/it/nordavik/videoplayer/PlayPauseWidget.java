/*
 * Home-screen widget with a play/pause button that drives the player through the static instances
 * of VideoList, VideoListService and VideoService. onUpdate gives each widget a broadcast
 * PendingIntent carrying PLAY_PAUSE_ACTION. Each tap reaches onReceive, which opens VideoList when
 * no list service exists, or starts playback via the PLAY service action after copying cursors and
 * filters from VideoList into VideoListService. When a VideoService with a known state exists, the
 * tap toggles pause or play and swaps the button image.
 */
package it.nordavik.videoplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Home-screen widget with a single play/pause button; each tap arrives here as a broadcast
 * carrying PLAY_PAUSE_ACTION.
 */
public class PlayPauseWidget extends AppWidgetProvider
{
  public void onDeleted(Context context, int[] appWidgetIds) {}

  public void onEnabled(Context context) {}

  public void onDisabled(Context context) {}

  /**
   * Used both to build the click intent and to match it in onReceive, so the two must stay
   * identical.
   */
  public static String PLAY_PAUSE_ACTION= "YourAwesomeAction";

  public void onReceive(Context context, Intent intent)
  {
	    Log.i("BackgroundVideoPlayer","Widget onReceive");
	    // The base class dispatches standard widget broadcasts such as updates to onUpdate and the
	    // other callbacks.
	    super.onReceive(context, intent);
	    intent.getExtras();
		
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bg_play_pause_layout);
	    if(intent.getAction().equals(PLAY_PAUSE_ACTION))
	    {
	    	// Widget broadcasts come with a non-activity context, so FLAG_ACTIVITY_NEW_TASK is
	    	// needed to start the activity.
	    	if (VideoListService.istanza==null)
	    	{
	    		Intent intentActivity = new Intent(context, VideoList.class);
	    		intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(intentActivity);
	    	}
	    	// The list service exists but nothing is playing: the service receives the list
	    	// activity's cursors, filters and error files, then the PLAY action is started
	    	// restricted to this package; without a VideoList instance the activity is opened
	    	// instead.
	    	if ((VideoListService.istanza!=null) && (VideoService.istanza==null))
	    	{
	        	if (VideoList.istanza!=null) 
	        	{
	    			VideoListService.istanza.position=-1;
	        		VideoListService.istanza.videoCursor=VideoList.istanza.videoCursor;
	    			VideoListService.istanza.musicCursor=VideoList.istanza.musicCursor;
	    			VideoListService.istanza.filterName=VideoList.istanza.filterName;
	    			VideoListService.istanza.filterFolder=VideoList.istanza.filterFolder;
	    			VideoListService.istanza.filterFolderMusic=VideoList.istanza.filterFolderMusic;
	    			VideoListService.istanza.errorfiles=VideoList.istanza.errorfiles;
		        	context.startService(new Intent("it.nordavik.videoplayer.action.PLAY").setPackage(context.getPackageName()));
	        	}
	        	else
	        	{
		    		Intent intentActivity = new Intent(context, VideoList.class);
		    		intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		context .startActivity(intentActivity);
	        	}
	    	}
			// Playing leads to pause and the play icon, any other non-null state leads to play and
			// the pause icon; with no VideoService or a null state, the image is left unchanged.
			if ((VideoService.istanza!=null) && (VideoService.istanza.mState!=null) && (VideoService.istanza.mState==VideoService.State.Playing))
			{
				VideoService.istanza.processPauseRequest();
		    	views.setImageViewResource(R.id.imageButton1, R.drawable.play_big);
		    	Log.i("BackgroundVideoPlayer","Widget Pause");
			}
			else if ((VideoService.istanza!=null) && (VideoService.istanza.mState!=null) && (VideoService.istanza.mState!=VideoService.State.Playing))
			{
				VideoService.istanza.processPlayRequest();
		    	views.setImageViewResource(R.id.imageButton1, R.drawable.pause_big);
		    	Log.i("BackgroundVideoPlayer","Widget Play");
			}
	    }
	    // The views are pushed to every instance of this widget, even when the action did not
	    // match, with the tap's pending intent as onUpdate sets it.
	    views.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, new Intent(context, PlayPauseWidget.class).setAction(PLAY_PAUSE_ACTION), 0));
	    ComponentName cn=new ComponentName(context, PlayPauseWidget.class);    
	    AppWidgetManager.getInstance(context).updateAppWidget(cn, views);   
	    }

  /**
   * Every widget id receives fresh views with the same broadcast intent; with request code 0 and
   * identical intents, all widgets share one PendingIntent.
   */
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
  	int count = appWidgetIds.length;
    for(int i = 0; i < count; i++) { 
 	   int widgetId=appWidgetIds[i];  
 	   RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bg_play_pause_layout);  

 	   //R.id.imageButton1 is my button

        Intent intent = new Intent(context, PlayPauseWidget.class); 
        intent.setAction(PLAY_PAUSE_ACTION);     
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        //Now Set the on click pending intent for the button
        views.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);
        appWidgetManager.updateAppWidget(widgetId, views); 
    } 
  }
}
