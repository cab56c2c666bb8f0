/*
 * Keeps one playlist that joins a video cursor and a music cursor, tracks the current index into
 * it, and picks the next or previous index under repeat, shuffle, resume and error-skip rules.
 * Indices below the video cursor's count address video rows; higher ones are shifted down by that
 * count to address music rows, and every metadata getter applies this split to the shared position
 * field. The running service publishes itself in the static istanza, since binding returns no
 * interface. Settings, the resume point and the set of played media IDs are read from and written
 * to DatabaseHelper at creation, on the first resumed advance, while building the shuffle pool and
 * at destruction.
 */
package it.nordavik.videoplayer;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.VideoColumns;

import java.util.Stack;
import java.util.Vector;

public class VideoListService extends Service {
	
	public static final String ACTION_LOAD_VIDEO = "it.nordavik.videoplayer.action.ACTION_LOAD_VIDEO";
	
	/**
	 * Set to the newest instance in onCreate and cleared in onDestroy only while it still points
	 * to that instance.
	 */
	public static VideoListService istanza=null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service state is reached through istanza.
		return null;
	}
	
	public Cursor videoCursor=null;
	public Cursor musicCursor=null;
	/**
	 * Index into the combined list: 0 to videoCount-1 are videos, videoCount to getCount()-1 are
	 * music rows; a negative value makes the getters return an empty string or -1.
	 */
	public int position=0;
	public String filterName="";
	public String filterFolder="";
	public String filterFolderMusic="";
	
	public boolean repeat=false;
	/**
	 * Positions left by getNext in shuffle mode, popped by getPrevius; nexts holds positions left
	 * by getPrevius so getNext replays them before drawing new random ones. Both stacks are
	 * created in onCreate.
	 */
	public Stack<Integer> previus=null;
	public Stack<Integer> nexts=null;
	/**
	 * Positions getNext skips; once it holds as many entries as the list has, getNext stops
	 * searching and returns 0.
	 */
	public Vector<Integer> errorfiles = new Vector<Integer>();
	public boolean random=false;
	public boolean resume=false;
	public boolean resumed=true; //indica se il valore di resume è stato già consumato
	/**
	 * Playlist size when randomVector was last built; -1 forces the first build.
	 */
	int countOld=-1;
	/**
	 * Shuffle pool of positions not yet drawn; getNextRandom removes each one it returns, so no
	 * position repeats until the pool is rebuilt.
	 */
	Vector<Integer> randomVector=new Vector<Integer>();
	
	
	/**
	 * Synchronized because it moves a shared cursor before reading it. With 3 videos and 2 songs,
	 * position 1 reads video row 1, position 4 reads music row 4-3=1, position 5 returns an empty
	 * string, and any position past the videos with no music cursor returns null.
	 */
	public synchronized String getTitle() 
	{
		int columnIndex;
		
		
		if(position<0)
		{
			return "";
		}
		if (videoCursor!=null) {
			
			if (position < videoCursor.getCount())
			{
				columnIndex = videoCursor.getColumnIndexOrThrow(VideoColumns.DISPLAY_NAME);
				if(columnIndex<0)
				{
					return "";
				}
				videoCursor.moveToPosition(position);
				return videoCursor.getString(columnIndex);
				
			} 
					
		}
		
		//se non ha restituito un valore correlato ad un video può essere una traccia audio
		if(musicCursor==null)
		{
			return null;
		} 
		int positionApp=position;
		if(videoCursor!=null)
		{
			positionApp=positionApp-videoCursor.getCount();
		}
		if(positionApp>=musicCursor.getCount())
		{
			return "";
		}
		columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
		if(columnIndex<0)
		{
			return "";
		}
		musicCursor.moveToPosition(positionApp);
		return musicCursor.getString(columnIndex);
		

	}
	
	/**
	 * Same position split as getTitle, returning the _ID column as a string.
	 */
	public synchronized String getID() 
	{
		int columnIndex;
		
		
		if(position<0)
		{
			return "";
		}
		if (videoCursor!=null) {
			
			if (position < videoCursor.getCount())
			{
				columnIndex = videoCursor.getColumnIndexOrThrow(BaseColumns._ID);
				if(columnIndex<0)
				{
					return "";
				}
				videoCursor.moveToPosition(position);
				return videoCursor.getString(columnIndex);
				
			} 
					
		}
		
		//se non ha restituito un valore correlato ad un video può essere una traccia audio
		if(musicCursor==null)
		{
			return null;
		} 
		int positionApp=position;
		if(videoCursor!=null)
		{
			positionApp=positionApp-videoCursor.getCount();
		}
		if(positionApp>=musicCursor.getCount())
		{
			return "";
		}
		columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
		if(columnIndex<0)
		{
			return "";
		}
		musicCursor.moveToPosition(positionApp);
		return musicCursor.getString(columnIndex);
		

	}
	
	/**
	 * Reads the numeric _ID for any given position without changing the position field;
	 * prepareRandom and onDestroy use it to map positions to played IDs. Returns -1 for a negative
	 * or out-of-range position or a missing music cursor, and 0 when the column cannot be read as
	 * an int.
	 */
	public synchronized int getID(int positionId) 
	{
		int columnIndex;
		
		
		if(positionId<0)
		{
			return -1;
		}
		if (videoCursor!=null) {
			
			if (positionId < videoCursor.getCount())
			{
				columnIndex = videoCursor.getColumnIndexOrThrow(BaseColumns._ID);
				if(columnIndex<0)
				{
					return 0;
				}
				videoCursor.moveToPosition(positionId);
				try
				{
					return videoCursor.getInt(columnIndex);
				}
				catch (NumberFormatException ex)
				{
					//ignora l'eccezione
				}
				return 0;
				
			} 
					
		}
		
		//se non ha restituito un valore correlato ad un video può essere una traccia audio
		if(musicCursor==null)
		{
			return -1;
		} 
		int positionApp=positionId;
		if(videoCursor!=null)
		{
			positionApp=positionApp-videoCursor.getCount();
		}
		if(positionApp>=musicCursor.getCount())
		{
			return -1;
		}
		columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
		if(columnIndex<0)
		{
			return 0;
		}
		musicCursor.moveToPosition(positionApp);
		
		try
		{
			return musicCursor.getInt(columnIndex);
		}
		catch (NumberFormatException ex)
		{
			//ignora l'eccezione
		}
		return 0;
		

	}

	/**
	 * For a video row this returns the display name, as getTitle does; only music rows read the
	 * ARTIST column.
	 */
	public synchronized String getArtist()
		{
			int columnIndex;
			
			
			if(position<0)
			{
				return "";
			}
			if (videoCursor!=null) {
				
				if (position < videoCursor.getCount())
				{
					columnIndex = videoCursor.getColumnIndexOrThrow(VideoColumns.DISPLAY_NAME);
					if(columnIndex<0)
					{
						return "";
					}
					videoCursor.moveToPosition(position);
					return videoCursor.getString(columnIndex);
					
				} 
						
			}
			
			//se non ha restituito un valore correlato ad un video può essere una traccia audio
			if(musicCursor==null)
			{
				return null;
			} 
			int positionApp=position;
			if(videoCursor!=null)
			{
				positionApp=positionApp-videoCursor.getCount();
			}
			if(positionApp>=musicCursor.getCount())
			{
				return "";
			}
			columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
			if(columnIndex<0)
			{
				return "";
			}
			musicCursor.moveToPosition(positionApp);
			return musicCursor.getString(columnIndex);
			

		}

	/**
	 * As in getArtist, video rows give the display name and only music rows read the ALBUM column.
	 */
	public synchronized String getAlbum()
	{
		int columnIndex;


		if(position<0)
		{
			return "";
		}
		if (videoCursor!=null) {

			if (position < videoCursor.getCount())
			{
				columnIndex = videoCursor.getColumnIndexOrThrow(VideoColumns.DISPLAY_NAME);
				if(columnIndex<0)
				{
					return "";
				}
				videoCursor.moveToPosition(position);
				return videoCursor.getString(columnIndex);

			}

		}

		//se non ha restituito un valore correlato ad un video può essere una traccia audio
		if(musicCursor==null)
		{
			return null;
		}
		int positionApp=position;
		if(videoCursor!=null)
		{
			positionApp=positionApp-videoCursor.getCount();
		}
		if(positionApp>=musicCursor.getCount())
		{
			return "";
		}
		columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
		if(columnIndex<0)
		{
			return "";
		}
		musicCursor.moveToPosition(positionApp);
		return musicCursor.getString(columnIndex);


	}

	/**
	 * True whenever position is at or past the video count and a music cursor exists, even past
	 * the end of the list, so callers still need a bounds check as getAlbumId does.
	 */
	public synchronized boolean isMusic()
	{
		if (videoCursor!=null) {

			if (position < videoCursor.getCount())
			{
				return false;

			}

		}

		//se non è un video può essere una traccia audio
		return musicCursor != null;
	}

	/**
	 * Returns 0 for video items, negative positions or positions past the music rows; otherwise
	 * the ALBUM_ID of the current song.
	 */
	public synchronized long getAlbumId()
	{
		int columnIndex;

		if ((position < 0) || (!isMusic())) {
			return 0;
		}

		int positionApp=position;
		if(videoCursor!=null)
		{
			positionApp=positionApp-videoCursor.getCount();
		}
		if(positionApp>=musicCursor.getCount())
		{
			return 0;
		}
		columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);
		musicCursor.moveToPosition(positionApp);
		return musicCursor.getLong(columnIndex);


	}
	
	/**
	 * Reads the file path from the DATA column of the row picked by the video/music split; returns
	 * null rather than an empty string when no music row matches.
	 */
	public synchronized String getPath() 
	{
		int columnIndex;
		
		if (position<0) 
		{
			return "";
		}
		if (videoCursor!=null) {
			if (position < videoCursor.getCount())
			{
						
				columnIndex = videoCursor.getColumnIndexOrThrow(VideoColumns.DATA);
				videoCursor.moveToPosition(position);
				return videoCursor.getString(columnIndex);

					
			} 
					
		}
		
		//se non ha restituito un valore correlato ad un video può essere una traccia audio
		if(musicCursor==null)
		{
			return null;
		} 
		int positionApp=position;
		if(videoCursor!=null)
		{
			positionApp=positionApp-videoCursor.getCount();
		}
		if((positionApp>=musicCursor.getCount())||(positionApp<0))
		{
			return null;
		}
		columnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
		musicCursor.moveToPosition(positionApp);
		return musicCursor.getString(columnIndex);
		

	}
	
	/**
	 * A null cursor counts as zero, so with no cursors every index is out of range and the
	 * navigation methods fall back to 0.
	 */
	public int getCount()
	{
		int videocount=0;
		int musiccount=0;
		if (videoCursor!=null) {
			videocount=videoCursor.getCount();
		}
		if (musicCursor!=null) {
			musiccount=musicCursor.getCount();
		} 
		return videocount+musiccount;
	}
    @Override
    public void onCreate() {
	    // Stops any earlier instance before replacing istanza, so only one set of navigation state
	    // stays published.
	    if(istanza!=null)
	    {
		    istanza.stopSelf();
	    }

	    // The "random" and "resume" settings count as enabled only when stored as "S"; any other
	    // or missing value keeps the default.
	    DatabaseHelper myDbHelper =new DatabaseHelper(getApplicationContext());
	    String value=myDbHelper.getValue("random");
	    if((value!=null) && (value.equals("S")))
	    {
		    random=true;
            resumed=false; //va resettato se bisogna caricare il random
	    }


	    value=myDbHelper.getValue("resume");
	    if((value!=null) && (value.equals("S")))
	    {
		    resume=true;

		    // The saved position and seek offset are loaded only when resume is on; an unparsable
		    // position falls back to 0.
		    value=myDbHelper.getValue("position");
		    if(value!=null)
		    {
			    try {
				    position=Integer.valueOf(value);
			    } catch (NumberFormatException ex)
			    {
				    position=0;
			    }
		    }

		    value=myDbHelper.getValue("seekTo");
		    if(value!=null)
		    {
			    try {
				    seekTo=Integer.valueOf(value);
			    } catch (NumberFormatException ex)
			    {
				    seekTo=0;
			    }
		    }

	    }

	    myDbHelper.close();

        // getNext and resetPrevius use these stacks directly, so they exist only after onCreate.
        previus=new Stack<Integer>();
        nexts=new Stack<Integer>();
	    istanza=this;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}
    
    /**
     * Clears both shuffle histories; the pool in randomVector is kept.
     */
    public void resetPrevius ()
    {
    	previus.removeAllElements();
    	nexts.removeAllElements();
    }
    
    /**
     * Advances position and returns it. Repeat keeps the current item; a pending resume restores
     * the saved item once; otherwise shuffle takes a replayed or random index and sequential adds
     * one, then out-of-range values wrap to 0 and error files are skipped. With 5 items,
     * sequential, at position 4: 5 wraps to 0, and if 0 is in errorfiles while fewer than 5 are,
     * the recursive call moves on to 1.
     */
    public int getNext ()
    {
    	if(repeat)
		{
			if (this.position>=0)
			{
				return this.position;
			}//altrimenti va avanti in next
		}

	    //se c'è da riprendere una posizione riprendo quella
	    if(resume && (!resumed))
	    {
		    // Runs only while resumed is false, which onCreate sets only when the random setting
		    // is on. Unlike onCreate, a missing or bad saved position becomes -1 here, so the
		    // range check below fails and normal advancing starts from -1, reaching 0 in
		    // sequential mode.
		    DatabaseHelper myDbHelper =new DatabaseHelper(getApplicationContext());
		    String value=myDbHelper.getValue("random");
		    if((value!=null) && (value.equals("S")))
		    {
			    random=true;
		    }


		    value=myDbHelper.getValue("resume");
		    if((value!=null) && (value.equals("S")))
		    {
			    resume=true;

			    value=myDbHelper.getValue("position");
			    if(value!=null)
			    {
				    try {
					    this.position=Integer.valueOf(value);
				    } catch (NumberFormatException ex)
				    {
					    this.position=-1;
				    }
			    }
			    else
			    {
				    this.position=-1;
			    }

			    seekTo=0;
			    value=myDbHelper.getValue("seekTo");
			    if(value!=null)
			    {
				    try {
					    seekTo=Integer.valueOf(value);
				    } catch (NumberFormatException ex)
				    {
					    seekTo=0;
				    }
			    }

		    }

		    // The saved resume values are deleted so a later start does not resume the same item
		    // again.
		    myDbHelper.deleteValue("position");
		    myDbHelper.deleteValue("seekTo");
		    myDbHelper.close();

		    //segna il resume come consumato solo dopo aver estratto i valori da caricare
		    resumed=true;
		    // Copies the saved offset into the running VideoService instance, if one exists.
		    if(VideoService.istanza!=null)
		    {
			    VideoService.istanza.seekTo=seekTo;
		    }

	    	if((this.position>=0)&&(this.position<getCount())){
			    return this.position;
		    }

	    }
	    
		if(random)
		{
			// The position being left is recorded so getPrevius can return to it.
			previus.push(this.position);
			if ((nexts==null)||(nexts.size()<=0))
			{
				this.position=this.getNextRandom();
			}
			else
			{
				this.position=nexts.pop().intValue();
			}
		}
		else
		{
			this.position=this.position+1;
		}
		
		// Stepping past the last item, or starting from -1, wraps to 0.
		if((this.position>=getCount())||(this.position<0))
    	{
    		this.position=0;
    	}
		
		if(errorfiles.contains(new Integer(this.position)))
		{
			// With every position marked bad there is nothing left to find, so it stops at 0
			// instead of recursing without end.
			if(errorfiles.size()>=getCount())
			{
				this.position=0;
			}
			else
			{
				//tolgo dalla cronologia l'indice corrente e cerco in sequenza un file valido
				boolean random=this.random;
				// The local copy saves the shuffle flag; the history push made above is undone,
				// and the recursive call runs in sequential mode, stepping one by one from the bad
				// index to a good one before the flag is restored.
				if(this.random)
				{
					previus.pop();
				}
				this.random=false;
				getNext();
				this.random=random;
			}
		}
    	if((this.position<0)||(this.position>=getCount()))
    	{
    		this.position=0;
    	}
    	return this.position;
    }
    
    /**
     * Moves back and returns the new position. In shuffle mode the current item is pushed onto
     * nexts so a following getNext replays it, then the last history entry is popped; with no
     * history, and in sequential mode, it steps back one and wraps. With 5 items at position 0, -1
     * wraps to 4; with 0 items it becomes -1 and the final check sets 0.
     */
    public int getPrevius ()
    {
    	if(repeat)
    	{
    		if (this.position>=0)
    		{
    			return this.position;
    		}
    	}
    	
		if(random)
		{
			if(previus==null)
			{
				previus=new Stack<Integer>();
			}
			if(nexts!=null)
			{
				nexts.push(this.position);
			}
			if(previus.size()>0)
			{
				this.position=previus.pop().intValue();
			}
			else
			{
				//scalo all'inverso così non si trova davanti lo stesso file
				this.position=this.position-1;
				if(this.position<0)
				{
					this.position=this.getCount()-1;
				}
				
			}
		}
		else
		{
			this.position=this.position-1;
			if(this.position<0)
			{
				this.position=this.getCount()-1;
			}
		}
		
		if((this.position<0)||(this.position>=getCount()))
    	{
    		this.position=0;
    	}
		
    	return this.position;
    }

	/**
	 * When noplay_last_played is "S", positions whose media ID is stored as played go into the
	 * previus history instead of the pool. The played table is then cleared, so if every item was
	 * played the pool stays empty once and the next rebuild puts all positions back in.
	 */
	void prepareRandom() //se la dimensione di randomVector è 0 bisogna generarlo, ma dobbiamo anche accorgerci se è cambiato il numero di file
	{
		if((countOld==getCount()) && (randomVector.size()!=0) ) { //se numero dei file è uguale a quello precedente non fare nulla
				return; // non devo rigenerare
		}

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		countOld=getCount();
		randomVector.removeAllElements();
		String noplay_last=dbHelper.getValue("noplay_last_played");
		if ("S".equals(noplay_last)) {
			for (int i=0; i<countOld; i++) {
				if (dbHelper.isPlayed(getID(i))) {
					previus.add(i);
				} else {
					randomVector.add(i);
				}
			}
		} else {
			for (int i=0; i<countOld; i++) {
				randomVector.add(i);
			}
		}
		dbHelper.deletePlayed();
		dbHelper.close();
	}

	/**
	 * Draws and removes a random pool entry; an empty pool yields 0. Math.random() is below 1, so
	 * with 4 entries a draw of 0.6 gives 2.4, cut to index 2. remove(int) on the Vector removes by
	 * index and returns the stored position, not the index.
	 */
	int getNextRandom() {
		prepareRandom();

		int result=0;
		if(randomVector.size() == 0) { //nessun indice disponibile
			result=0;
		} else if(randomVector.size() == 1) { //uno solo rimasto è quello
			result=randomVector.remove(0);
		} else {
			result = (int) (Math.random() * randomVector.size());
			if (result == randomVector.size()) { //dovrebbe essere impossibile però :D
				result = 0;
			}

			result=randomVector.remove(result);
		}
		return result;
	}
	
	/**
	 * Playback offset loaded from the saved "seekTo" value; getNext passes it on to VideoService.
	 */
	private int seekTo=0;

    @Override
    public void onDestroy() {
        //salva nel DB la cronologia attuale in modo che venga ripresa al prossimo avvio
		DatabaseHelper myDbHelper =new DatabaseHelper(getApplicationContext());
	    // The played table is rebuilt from scratch from the current history.
	    myDbHelper.deletePlayed();
		String noplay_last=myDbHelper.getValue("noplay_last_played");
	    if ("S".equals(noplay_last)) {
		    // History holds positions, which getID(int) turns into media IDs; results of 0 or -1
		    // (no row or unreadable ID) are not stored. prepareRandom reads these IDs back as
		    // played on a later start.
		    for (int id : previus) {
			    id = getID(id);
			    if(id>0)
			    {
				    myDbHelper.addPlayed(id);
			    }
		    }
	    }
        myDbHelper.close();
        // Cleared only if no newer instance has already replaced it in onCreate.
        if (istanza==this) istanza=null;
    }

}
