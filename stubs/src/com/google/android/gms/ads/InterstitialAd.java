/*
 * Stand-in for Google Mobile Ads' full-screen ad. No ad server exists here: loadAd never answers,
 * so the listener's onAdLoaded is not called and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
