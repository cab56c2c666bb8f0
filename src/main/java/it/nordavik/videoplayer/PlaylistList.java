/*
 * Activity listing YouTube playlists page by page and opening a chosen one in VideoList. onCreate
 * decides whether to show the ad banner, then starts LoadYoutube, which runs
 * Youtube.searchPlaylist with the stored search text and the holder's start offset off the main
 * thread. Its onPostExecute reaches the activity through the static istanza and installs the
 * cursor with a new MainListAdapter. The list shows one row per playlist plus a trailing "next"
 * row: tapping that row advances the offset by 50 and reloads, while tapping a playlist stores its
 * id in the database and starts VideoList.
 */
package it.nordavik.videoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adsdk.sdk.banner.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class PlaylistList extends Activity  implements AdapterView.OnItemClickListener
{
    /**
     * Set in onCreate and cleared in onDestroy; LoadYoutube uses it to reach the activity and
     * drops its result when it is null.
     */
    public static PlaylistList istanza=null;
    private AdView adView;
	/**
	 * One holder is reused for every load, so its start offset accumulates across pages.
	 */
	private YoutubeHolder holder;
    
    public class MainListAdapter extends BaseAdapter {
        Context vContext=null;
        /**
         * Row views are cached by position string and returned directly, so convertView recycling
         * is not used.
         */
        private HashMap<String, View> mHashedItems = new HashMap<String, View>();

        public MainListAdapter(Context c)
        {
            vContext=c;
        }
        
        @Override
        public int getCount()
        {
        	// The extra row is the trailing "next" row; for example, a 50-row cursor gives 51
        	// rows, and position 50 is "next". A null cursor gives 0 rows.
        	return (playlistCursor==null) ? 0 : playlistCursor.getCount()+1;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// Only two keys are evicted, those lying exactly cache positions outside the visible
        	// range; for example, with rows 30 to 40 visible, "10" and "60" are removed. On a
        	// cache miss, this row and up to 19 uncached neighbours on each side are built, with
        	// the upward loop stopping at 1, so row 0 is built only when requested.
        	int cache=20;
        	mHashedItems.remove(""+(l.getFirstVisiblePosition()-cache));
			mHashedItems.remove(""+(l.getLastVisiblePosition()+cache));
        	
        	final String key = Integer.toString(position);
            View listItemRow = mHashedItems.get(key);
            if (listItemRow == null)
            {
                listItemRow = createView(position, convertView, parent);
                mHashedItems.put(key, listItemRow);
            	for (int i=1; i<cache; i++)
            	{
	                if (position+i<getCount()) 
	    			{
						if (mHashedItems.get(""+(position+i))==null)
						{
		    				View item=createView(position+i, convertView, parent);
		    	            mHashedItems.put(Integer.toString(position+i), item);
						}
	    			}
					if (position-i>0) 
	    			{
						if (mHashedItems.get(""+(position-i))==null)
						{
		    				View item=createView(position-i, convertView, parent);
		    	            mHashedItems.put(Integer.toString(position-i), item);
						}
	    			}
            	}
            }
            
            return(listItemRow);
        }
        
        public View createView(int position, View convertView, ViewGroup parent)
        {
            View listItemRow = null;
        	// Returns null when no cursor has loaded yet.
        	if (playlistCursor==null) return (null);
            
            if (position<playlistCursor.getCount())
            {
            	listItemRow = LayoutInflater.from(vContext).inflate(R.layout.listitem_artist, parent, false);
                TextView artist=((TextView)listItemRow.findViewById(R.id.textView1));
                ImageView album_art=((ImageView)listItemRow.findViewById(R.id.imageView2));
                TextView songs=((TextView)listItemRow.findViewById(R.id.Songs));
                TextView albums=((TextView)listItemRow.findViewById(R.id.Albums));
                
    			// The "_id" lookup is overwritten straight away; getColumnIndexOrThrow throws
    			// IllegalArgumentException if a column is absent. The artist column fills the
    			// Albums view, _display_name fills textView1, and _count fills Songs.
    			int columnIndex=playlistCursor.getColumnIndexOrThrow("_id");
    			columnIndex=playlistCursor.getColumnIndexOrThrow("artist");
    			// The cursor is shared by every row, so it is moved back to this position before
    			// each read.
    			playlistCursor.moveToPosition(position);
             	albums.setText(playlistCursor.getString(columnIndex));

    			columnIndex=playlistCursor.getColumnIndexOrThrow("_display_name");
    			playlistCursor.moveToPosition(position);
    			artist.setText(playlistCursor.getString(columnIndex));

    			columnIndex=playlistCursor.getColumnIndexOrThrow("_count");
    			playlistCursor.moveToPosition(position);
                songs.setText(PlaylistList.this.getResources().getString(R.string.songs)+": "+playlistCursor.getString(columnIndex));
    			
    			// A placeholder drawable shows until this row's own ThumbnailURLTask finishes.
    			album_art.setImageResource(R.drawable.album);
    			ThumbnailURLHolder holder=new ThumbnailURLHolder();
    			holder.con=vContext;
    			holder.thumbnail=album_art;
    			columnIndex=playlistCursor.getColumnIndexOrThrow("Thumb");
    			playlistCursor.moveToPosition(position);
				holder.url = playlistCursor.getString(columnIndex);
				new ThumbnailURLTask(holder).execute();

            }
            else
            {
            	listItemRow = LayoutInflater.from(vContext).inflate(R.layout.listitem_first, parent, false);
                TextView artist=((TextView)listItemRow.findViewById(R.id.textView1));
                artist.setText(R.string.next);
                ImageView album_art=((ImageView)listItemRow.findViewById(R.id.imageView2));
                album_art.setImageResource(R.drawable.forwards);
            }
            return(listItemRow);
        }
    }
    
    private static class ThumbnailMusicHolder
    {
		public ImageView thumbnail;
		public Context con;
		public String artist;
		public String album;
		public long album_id;
    }
    
    static class ThumbnailURLHolder
    {
		public ImageView thumbnail;
		public Context con;
		public String url;
    }
    
    /**
     * Uses the bitmap from an existing ImageManager file for the URL, and otherwise the bitmap
     * returned by saveImage.
     */
    static class ThumbnailURLTask extends AsyncTask<Void, Void, Bitmap>
    {
    	private ThumbnailURLHolder mHolder;
	    private String filename;
    	public ThumbnailURLTask(ThumbnailURLHolder holder) 
    	{
    		mHolder=holder;
    	}

		private int mPosition;
    	
		@Override
		protected Bitmap doInBackground(Void... arg)
        {
			ImageManager im=new ImageManager(mHolder.url);
			if (im.fileExists()) return(im.getImage());
			return(im.saveImage());
        }

		protected void onPostExecute(Bitmap bitmap)
        {
			// A null or recycled bitmap leaves the placeholder in place.
			if ((bitmap!=null) && (!bitmap.isRecycled()))
			{
	            mHolder.thumbnail.setImageBitmap(bitmap);
			}
        }
    }

    String[] proj={"_id", 
    		"artist",
    		"_display_name", 
    		"_count", "Thumb" };
	
    private Cursor playlistCursor;
	public MainListAdapter adapter;
    ListView l=null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DatabaseHelper db=new DatabaseHelper(getApplicationContext());
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        l=(ListView)this.findViewById(R.id.listView1);
        l.setOnItemClickListener(this);
        
        // noAds holds the day of month on which an ad was clicked. If it differs from today it is
        // deleted: stored "14" on the 15th is removed and ads show again. A non-numeric value
        // parses as 0, which never matches a day, while an empty value is kept and, being
        // non-null, hides ads.
        String v=db.getValue("noAds");				
		if (v!=null)
		{
			if (!v.equals(""))
			{
				Calendar c=Calendar.getInstance();
				int day=c.get(Calendar.DAY_OF_MONTH);
				int dayAds=0;
				try
				{
					dayAds=Integer.parseInt(v);
				}
				catch (NumberFormatException e)
				{
				}
				if (dayAds!=day)
				{
					db.deleteValue("noAds");
				}
			}
		}
		v=db.getValue("noAds");
		
		String android_id= Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		Vector<String> devices=new Vector<String>();
		devices.add("bb199666c79a1fd3");
		
		// An id in this list is treated as if ads were switched off.
		if (devices.contains(android_id)) v="S";
		
        adView=(AdView)this.findViewById(R.id.adView);
        // Only a missing noAds value shows the 50-high banner with its click listener; any value
        // hides it.
        if (v==null)
        {
        	adView.setAdspaceHeight(50);
            adView.setAdListener(new VideoAdListener(adView,getApplicationContext()));
        }
        else
        {
        	adView.setVisibility(View.GONE);
        }        
        // Read before closing, because the database is not kept open in this activity.
        String s=db.getValue("YoutubePlaylistSearch");
        db.close();

        istanza=this;
    	holder=new YoutubeHolder();
    	holder.con=getApplicationContext();
		holder.videolist=l;
    	holder.search=s;
    	// Stays on screen until LoadYoutube.onPostExecute dismisses it.
    	holder.progressDialog = ProgressDialog.show(this, "", "");
		try
		{
			// execute can throw RejectedExecutionException when the executor refuses the task; it
			// is swallowed, and no list loads.
			new LoadYoutube(holder).execute();
		}
		catch(RejectedExecutionException e)
		{
		}
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		if (playlistCursor!=null)
		{
			DatabaseHelper db=new DatabaseHelper(getApplicationContext());
			// The "next" row: the offset moves by 50, for example from 1 to 51, and the same
			// search reloads, replacing the whole cursor with the new page.
			if (position>=playlistCursor.getCount())
			{
		    	holder.start+=50;
		    	holder.progressDialog = ProgressDialog.show(this, "", "");
				new LoadYoutube(holder).execute();
				db.close();
			}
			else
			{
				int columnIndex=playlistCursor.getColumnIndexOrThrow("_id");
				playlistCursor.moveToPosition(position);
				// The flag and the playlist id are saved before VideoList starts.
				db.putValue("doSearch","S");
				db.putValue("YoutubePlaylistId",playlistCursor.getString(columnIndex));
				db.close();
				startActivity(new Intent(this,VideoList.class));
			}
		}
    }
  public boolean onCreateOptionsMenu(Menu menu)
  {
	  MenuItem item;
	  item=menu.add(0,0,0,R.string.exitOption);
      item.setIcon(R.drawable.quit_menu);
      item.setShortcut('5','x');
      return(true);
  }

  /* Handles item selections */
  public boolean onOptionsItemSelected(MenuItem item)
  {
      boolean ret=false;
      
      if (item.getItemId()==0)
      {
    	  // Exit stops playback, the list service and VideoList if they exist, then closes this
    	  // screen.
    	  if (VideoService.istanza!=null) VideoService.istanza.processStopRequest(true);
    	  if (VideoListService.istanza!=null) VideoListService.istanza.stopSelf();
    	  if (VideoList.istanza!=null) VideoList.istanza.finish();
          PlaylistList.this.finish();
          ret=true;
      }
      return(ret);
  }
    
  public void onDestroy()
  {
	  if (adView!=null) adView.release();
      istanza=null;
      super.onDestroy();
  }

	/**
	 * Static, so it holds no reference to the activity and reaches it through istanza instead.
	 */
	private static class LoadYoutube extends AsyncTask<Void, Void, Cursor>
	{
		
		YoutubeHolder holder;
		
		public LoadYoutube(YoutubeHolder h)
        {
			holder=h;
        }

		@Override
		protected Cursor doInBackground(Void... arg)
		{
			Youtube yt=new Youtube(holder.con);
			Cursor c=yt.searchPlaylist(holder.search, holder.start);
	    	return(c);
		}

		protected void onPostExecute(Cursor videoCursor)
		{
			try
			{
				// Any exception from dismissing the dialog is ignored, so the result is still
				// handled.
				if (holder.progressDialog.isShowing()) holder.progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
			if ((videoCursor!=null) && (istanza!=null))
			{
				istanza.playlistCursor=videoCursor;
				// A new adapter for each page also discards the previous page's cached row views.
				istanza.adapter=istanza.new MainListAdapter(holder.con);
		        holder.videolist.setAdapter(istanza.adapter);
			}
		}
	}

	private static class YoutubeHolder
	{
		Context con=null;
		ListView videolist=null;
    	String search;
		/**
		 * The first page starts at 1, and each "next" tap adds 50.
		 */
		int start=1;
		ProgressDialog progressDialog;
	}
}
