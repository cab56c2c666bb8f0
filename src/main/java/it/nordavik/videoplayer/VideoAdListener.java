/*
 * Ad listener that, when the ad is clicked, hides the banner and stores today's day of month under
 * noAds; PlaylistList keeps ads hidden while that value matches the current day. The other
 * callbacks do nothing.
 */
package it.nordavik.videoplayer;

import android.content.Context;
import android.view.View;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.banner.AdView;

import java.util.Calendar;

public class VideoAdListener implements AdListener
{
	AdView adView = null;
	Context context=null;
	
	public VideoAdListener(AdView ad, Context con)
	{
		adView=ad;
		context=con;
	}

	@Override
	public void adClicked()
	{
			if (adView!=null)
			{
				adView.setVisibility(View.GONE);
				DatabaseHelper db=new DatabaseHelper(context);
				if (db!=null)
				{
					Calendar c=Calendar.getInstance();
					int day=c.get(Calendar.DAY_OF_MONTH);
					// For example, a click on the 14th stores "14".
					db.putValue("noAds",day+"");
					db.close();
				}
			}
	}

	@Override
	public void adClosed(Ad arg0, boolean arg1) {
	}

	@Override
	public void adLoadSucceeded(Ad arg0) {
	}

	@Override
	public void adShown(Ad arg0, boolean arg1) {
	}

	@Override
	public void noAdFound() {
	}
}
