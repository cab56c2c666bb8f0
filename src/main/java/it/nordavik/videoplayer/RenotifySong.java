/*
 * Broadcast receiver that asks the running VideoService to repeat its notification, and does
 * nothing when no VideoService instance exists.
 */
package it.nordavik.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RenotifySong extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (VideoService.istanza!=null) VideoService.istanza.repeatNotification();
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

}
