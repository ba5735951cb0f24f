/*
 * Stand-in for the ad network's interstitial ad, which can't be had here. It contacts nothing and
 * shows nothing: each show is counted and logged with its ad unit id, so a run can see that an
 * interstitial was asked for.
 */
package com.dalranor.cartonly.ads;

import android.util.Log;

public class Interstitial {

	private final String adUnitId;
	private int shown;

	public Interstitial(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void show() {
		shown++;
		Log.i("Interstitial", "stand-in interstitial shown for " + adUnitId);
	}

	public int getShown() {
		return shown;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
