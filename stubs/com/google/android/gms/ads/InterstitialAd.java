// Stand-in for Google Mobile Ads' interstitial, which no registry here serves: it is never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    /**
     * Listener never called back.
     */
    public void setAdListener(AdListener adListener) {
    }
}
