/*
 * On any broadcast it receives, hides the banner of the open video list screen and stops the
 * ordered broadcast from going further. With no such screen it does nothing.
 */
package it.nordavik.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

public class AdsRemoval extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BackgroundVideoPlayer", "Brodcast Receiver ");
        if (VideoList.istanza!=null){
            Log.i("BackgroundVideoPlayer","Rimuovo la pubblicita");
            VideoList.istanza.adView.setVisibility(View.GONE);
            this.abortBroadcast();
        }

    }

}
