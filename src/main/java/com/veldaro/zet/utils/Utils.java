/*
 * Helpers for ad requests, HTTP cache headers chosen by connectivity, and distance text.
 */
package com.veldaro.zet.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.AdRequest;
import com.veldaro.zet.R;

public class Utils {
    private final static int DAY_IN_SECONDS = 86400;
    private final static int MONTH_IN_SECONDS = 30 * DAY_IN_SECONDS;

    public static AdRequest getAdRequest() {
        // Ads served to the listed test devices and the emulator are test ads.
        return new AdRequest.Builder()
                .addTestDevice("A68118A50CADC5A23BBA20BC70BFDB61")
                .addTestDevice("8874EAE4B0C2F749D0F86AD7D6CECA46")
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
    }

    public static String getCacheControlHeader(Context context, boolean forceNetwork) {
        String cacheControl = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network only cached responses are accepted, up to 30 days (2,592,000
        // seconds) stale. A forced refresh sends max-age=0; otherwise cached responses up to one
        // day old are used.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            cacheControl = "public, only-if-cached, max-stale=" + MONTH_IN_SECONDS;
        } else if (forceNetwork) {
            cacheControl = "public, max-age=0";
        } else {
            cacheControl = "public, max-age=" + DAY_IN_SECONDS;
        }

        return cacheControl;
    }

    public static CharSequence getDistanceFormatted(Context context, float distance) {
        CharSequence formatted;
        // Only values above 1000 are divided by 1000 and formatted with distance_km, so 1500
        // becomes 1.5, while exactly 1000 still uses distance_m.
        if (distance > 1000) {
            formatted = context.getString(R.string.distance_km, (distance / 1000));
        } else {
            formatted = context.getString(R.string.distance_m, distance);
        }

        return formatted;
    }
}
