// A stand-in for the ad SDK's interstitial ad, which isn't rebuilt: loads at once, shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A stand-in for the ad SDK's full-screen interstitial: loading succeeds at once and showing
 * only logs, so no ad network is reached and nothing covers the screen.
 */
public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("InterstitialAd", "interstitial " + adUnitId + " shown over " + context);
        }
    }
}
