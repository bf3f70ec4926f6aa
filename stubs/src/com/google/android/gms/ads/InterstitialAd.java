/*
 * Stand-in for Google Mobile Ads' full-screen ad. No ad server exists here: loadAd never answers,
 * so the listener's onAdLoaded is not called and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
