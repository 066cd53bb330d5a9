package com.sec.android.ad;

/**
 * Stand-in for the advertising service's listener (the service itself is not rebuilt): the
 * callbacks that MainActivityBase overrides.
 */
public interface AdInterstitialListener
{
	void onAdInterstitialReceived(AdHubInterstitial view);

	void onAdInterstitialFailed(AdHubInterstitial view, Exception e);

	void onAdInterstitialClosed(AdHubInterstitial view);
}
