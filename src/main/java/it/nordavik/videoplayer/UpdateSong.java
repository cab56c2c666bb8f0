/*
 * Broadcast receiver that passes one broadcast on to updateSong for each of VideoList,
 * VideoSurface and BiggerPlayer whose static instance currently exists, skipping any screen that
 * is not open.
 */
package it.nordavik.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateSong extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		if (VideoList.istanza!=null) VideoList.istanza.updateSong();
		if (VideoSurface.istanza!=null) VideoSurface.istanza.updateSong();
		if (BiggerPlayer.istanza!=null) BiggerPlayer.istanza.updateSong();
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

}
