/*
 * Settings screen that loads each option into a checkbox or text field and saves them all back
 * when the screen is destroyed. onCreate reads the current value from the running VideoListService
 * or VideoList instance when one exists, and otherwise from DatabaseHelper, where a flag counts as
 * on only when stored as "S". onDestroy writes every flag back as "S" or "N", copies several of
 * them onto the live instances, saves the folder filters and the repeat interval, and then closes
 * the database opened in onCreate. The screen also shows the device's Android id.
 */
package it.nordavik.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Option extends Activity
{
	/**
	 * Opened in onCreate and kept open for onDestroy, which writes every setting through it and
	 * then closes it, so both methods rely on onCreate having run first.
	 */
	DatabaseHelper db=null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db=new DatabaseHelper(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option);
        LinearLayout l=(LinearLayout)this.findViewById(R.id.layout);
        CheckBox c=(CheckBox)this.findViewById(R.id.checkBox1);
        // A running service's in-memory flag takes precedence over the stored one; with no
        // service, only a stored "S" checks the box, and a missing or other value leaves it
        // unchecked.
        if (VideoListService.istanza!=null) c.setChecked(VideoListService.istanza.random);
        else
        {
        	String v=db.getValue("random");
        	if ((v!=null) && (v.equals("S"))) c.setChecked(true);
        }
        c=(CheckBox)this.findViewById(R.id.checkBox2);
        if (VideoListService.istanza!=null) c.setChecked(VideoListService.istanza.resume);
        else
        {
        	String v=db.getValue("resume");
        	if ((v!=null) && (v.equals("S"))) c.setChecked(true);
        }

        // These checkboxes are built in code and appended to the XML layout in addView order,
        // which sets their order on screen; they are kept in fields because onDestroy reads them
        // back.
        noplay_last_played=new CheckBox(this.getApplicationContext());
        c=noplay_last_played;
        c.setText(R.string.noplay_last_played);
        String v=db.getValue("noplay_last_played");
    	if ((v!=null) && (v.equals("S"))) c.setChecked(true);
        l.addView(c);
    	
        videolist_open=new CheckBox(this.getApplicationContext());
        c=videolist_open;
        c.setText(R.string.videolist_open);
        v=db.getValue("videolist_open");
    	if ((v!=null) && (v.equals("S"))) c.setChecked(true);
        l.addView(c);
    	
        thumb=new CheckBox(this.getApplicationContext());
        c=thumb;
        c.setText(R.string.nothumb);
        // This flag and startBack come from the VideoList activity instance, not from the service.
        if (VideoList.istanza!=null) c.setChecked(VideoList.istanza.noThumb);
        else
        {
        	String v1=db.getValue("noThumb");
        	if ((v1!=null) && (v1.equals("S"))) c.setChecked(true);
        }
        l.addView(c);
    	
        startBack=new CheckBox(this.getApplicationContext());
        c=startBack;
        c.setText(R.string.startBack);
        if (VideoList.istanza!=null) c.setChecked(VideoList.istanza.startBack);
        else
        {
        	String v1=db.getValue("startBack");
        	if ((v1!=null) && (v1.equals("S"))) c.setChecked(true);
        }
        l.addView(c);

        reverseLandscape=new CheckBox(this.getApplicationContext());
        c=reverseLandscape;
        c.setText(R.string.reverse_landscape);
        // ReverseLandscape and NoFullscreenTitle have no live instance to read from, so they
        // always come from the database.
        String v1=db.getValue("ReverseLandscape");
    	if ((v1!=null) && (v1.equals("S"))) c.setChecked(true);
        l.addView(c);

        no_fullscreen_title=new CheckBox(this.getApplicationContext());
        c=no_fullscreen_title;
        c.setText(R.string.no__fullscreen_title);
        v1=db.getValue("NoFullscreenTitle");
    	if ((v1!=null) && (v1.equals("S"))) c.setChecked(true);
        l.addView(c);

        // repeatNotification
        TextView t0=new TextView(this.getApplicationContext());
        t0.setText(R.string.repeat_every);
        l.addView(t0);
        // The repeat interval is shown exactly as stored and is only checked as a number when
        // onDestroy saves it.
        repeat=new EditText(this.getApplicationContext());
        repeat.setSingleLine();
        l.addView(repeat);
        String v2=db.getValue("repeatEvery");
        repeat.setText(v2);

        Button b=new Button(this.getApplicationContext());
        b.setText("Delete Cached Images");
        b.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		// The toast reports the boolean that ImageManager.removeAll returns.
        		boolean deleted=ImageManager.removeAll();
        		if (deleted)
        			Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();
        		else Toast.makeText(getApplicationContext(), "Not Deleted", Toast.LENGTH_LONG).show();
        	}
        });
        l.addView(b);

        String android_id= Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        
        filterFolder=new TextView(this.getApplicationContext());
        filterFolder.setText(R.string.videofolder);
        l.addView(filterFolder);
        filter=new EditText(this.getApplicationContext());
        l.addView(filter);
        filter.setText(db.getValue("filterFolder"));
        
	    filterFolderOld=db.getValue("filterFolder");
	    filterFolderMusicOld=db.getValue("filterFolderMusic");
        
        filterFolderMusic=new TextView(this.getApplicationContext());
        filterFolderMusic.setText(R.string.musicfolder);
        l.addView(filterFolderMusic);
        filterMusic=new EditText(this.getApplicationContext());
        l.addView(filterMusic);
        filterMusic.setText(db.getValue("filterFolderMusic"));
        
        TextView t=(TextView)this.findViewById(R.id.deviceId);
        // Appends the id to whatever label text the layout already gives the deviceId view.
        t.setText(t.getText()+android_id);
    }

    @Override
    protected void onDestroy()
    {
    	// The two XML checkboxes are not kept in fields, so they are looked up again by id here.
    	CheckBox c=(CheckBox)this.findViewById(R.id.checkBox1);
		if (VideoListService.istanza!=null)
        {
        	Log.i("BackgroundVideoPlayer","Random "+c.isChecked());
    		// Updating the live service lets the change take effect without the service rereading
    		// the database.
    		VideoListService.istanza.random=c.isChecked();
        }
    	String v="N";
    	if (c.isChecked()) v="S";
    	db.putValue("random",v);

    	CheckBox c1=(CheckBox)this.findViewById(R.id.checkBox2);
		if (VideoListService.istanza!=null)
        {
        	Log.i("BackgroundVideoPlayer","Random "+c1.isChecked());
    		VideoListService.istanza.resume=c1.isChecked();
        }
    	v="N";
    	if (c1.isChecked()) v="S";
    	db.putValue("resume",v);

    	c=thumb;
		if (VideoList.istanza!=null)
    	{
    		VideoList.istanza.noThumb=c.isChecked();
    	}
    	v="N";
    	if (c.isChecked()) v="S";
    	db.putValue("noThumb",v);
		
    	c=startBack;
		if (VideoList.istanza!=null)
    	{
    		VideoList.istanza.startBack=c.isChecked();
        	// The folder filter reaches VideoList only here, inside the VideoList branch; the
        	// service gets its copy further down.
        	VideoList.istanza.filterFolder=filter.getText().toString();
    	}
    	v="N";
    	if (c.isChecked()) v="S";
    	db.putValue("startBack",v);

    	v="N";
    	if (reverseLandscape.isChecked()) v="S";
    	db.putValue("ReverseLandscape",v);

    	v="N";
    	if (noplay_last_played.isChecked()) v="S";
    	db.putValue("noplay_last_played",v);

    	v="N";
    	if (videolist_open.isChecked()) v="S";
    	db.putValue("videolist_open",v);

    	v="N";
    	if (no_fullscreen_title.isChecked()) v="S";
    	db.putValue("NoFullscreenTitle",v);

    	// Both folder filters are saved exactly as typed, including an empty string.
    	db.putValue("filterFolder",filter.getText().toString());
    	if (VideoListService.istanza!=null) VideoListService.istanza.filterFolder=filter.getText().toString();

    	db.putValue("filterFolderMusic",filterMusic.getText().toString());
    	if (VideoListService.istanza!=null) VideoListService.istanza.filterFolderMusic=filterMusic.getText().toString();

    	// The trimmed text is parsed as an int, and empty or non-numeric text saves "0"; for
    	// example " 15 " is saved as "15", while "abc" is saved as "0".
    	int repeatInt=0;
    	try
		{
    		String repeatText=repeat.getText().toString();
    		if (repeatText!=null) repeatInt=Integer.parseInt(repeatText.trim());
		}
    	catch (NumberFormatException nfe)
		{
    		repeatInt=0;
		}
		db.putValue("repeatEvery",""+repeatInt);
    	
		if (filterFolderOld==null) filterFolderOld="";
		if (filterFolderMusicOld==null) filterFolderMusicOld="";
    	
    	// Closed only after every putValue call, and before super.onDestroy.
    	db.close();
    	super.onDestroy();
    }
    
    private TextView filterFolder;
    private EditText filter;
    private String filterFolderOld;
    private TextView filterFolderMusic;
    private String filterFolderMusicOld;
    private EditText filterMusic;
    private EditText repeat;
    private CheckBox thumb;
    private CheckBox startBack;
    private CheckBox reverseLandscape;
    private CheckBox noplay_last_played;
    private CheckBox videolist_open;
    private CheckBox no_fullscreen_title;
    private String type;
    
}
