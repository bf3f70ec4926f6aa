/*
 * Stand-in for Google Mobile Ads' AdListener (no ad server exists here): the callback that AdView
 * and InterstitialAd call once their request is answered.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
