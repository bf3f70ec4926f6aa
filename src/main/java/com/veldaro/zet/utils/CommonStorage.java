/*
 * Wraps the shared "common" preferences file, which holds a news timestamp and a set of favorite
 * timetable URLs. A favorite is toggled by copying the stored set, flipping one URL and writing
 * the set back with a synchronous commit. Change listeners registered here hear about every key in
 * that file.
 */
package com.veldaro.zet.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class CommonStorage {
    public static final String NEWS_LAST_UPDATED = "news_last_updated";

    public static final String PREFERENCES = "common";

    public static final String TIMETABLE_FAVORITE_URLS = "timetable_favorite_urls";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static long getNewsLastUpdated(Context context) {
        // Returns 0 until a time has been set.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getLong(NEWS_LAST_UPDATED, 0);
    }

    public static void setNewsLastUpdated(Context context, long time) {
        // commit writes synchronously, so a later read sees the new time.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putLong(NEWS_LAST_UPDATED, time)
                .commit();
    }

    @TargetApi(11)
    public static Set<String> getFavoriteTimetableUrls(Context context) {
        // Below API 11 string sets are unavailable and null is returned; otherwise a missing key
        // yields an empty set.
        return Build.VERSION.SDK_INT < 11 ? null : getSharedPreferences(context).getStringSet(TIMETABLE_FAVORITE_URLS, new HashSet<String>());
    }

    @TargetApi(11)
    public static boolean toggleTimetableFavorite(Context context, String url) {
        boolean isFavorite = false;
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> favorites = new HashSet<String>(getFavoriteTimetableUrls(context));
        // Adding a URL returns true and removing one returns false, so toggling the same URL twice
        // returns true, then false, and leaves the set as it was.
        if (favorites.contains(url)) {
            favorites.remove(url);
        } else {
            favorites.add(url);
            isFavorite = true;
        }

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putStringSet(TIMETABLE_FAVORITE_URLS, favorites);
        editor.commit();

        return isFavorite;
    }

    public static void registerOnTimetableFavoritesChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the whole file, so it is also called for news timestamp
        // changes and receives the changed key to filter on.
        getSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnTimetableFavoritesChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
