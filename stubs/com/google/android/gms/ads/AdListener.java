package com.google.android.gms.ads;

/** Stand-in for the ad service's listener. The stand-in serves no ad, so it is never called. */
public abstract class AdListener {

	/**
	 * The real AdListener also has callbacks such as onAdFailedToLoad and onAdClosed; this stub
	 * declares only this one.
	 */
	public void onAdLoaded() {
	}
}
