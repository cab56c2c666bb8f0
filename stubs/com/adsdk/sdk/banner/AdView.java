// Stand-in for the ad SDK's banner view: it shows a plain banner, fetches no ads, and tells its
// listener when the banner is tapped.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.adsdk.sdk.AdListener;

public class AdView extends TextView implements View.OnClickListener {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 235, 59));
		setTextColor(Color.BLACK);
		setOnClickListener(this);
	}

	public void setAdspaceHeight(int height) {
		setHeight((int) (height * getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void release() {
		listener = null;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) listener.adClicked();
	}
}
