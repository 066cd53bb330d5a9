package com.sec.android.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the advertising service's interstitial (the service itself is not rebuilt): it
 * answers as a service with no ad to show, reporting the failure to the listener on the UI thread.
 */
public class AdHubInterstitial
{
	private AdInterstitialListener listener_;

	public AdHubInterstitial(Context context, String appId)
	{
	}

	public void setListener(AdInterstitialListener listener)
	{
		listener_ = listener;
	}

	public void startAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener_ != null)
					listener_.onAdInterstitialFailed(AdHubInterstitial.this, new Exception("no ad available"));
			}
		});
	}
}
