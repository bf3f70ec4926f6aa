/*
 * Tracks launches in a private preferences file. getInfo counts runs, records the installed
 * version code and tells a listener about first runs and upgrades, while remind limits how often a
 * callback fires for each tag, based on the time it last fired. Both methods read the stored
 * values, call the listener, and then write the new values back with apply.
 */
package com.veldaro.zet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfoManager {
    private static final String PREFS = "appInfo";
    private static final String PREF_VERSION = "version";
    private static final String PREF_RUN_NUMBER = "runNumber";
    private static final String PREF_LAST_REMINDER = "lastReminder";

    public static void getInfo(Context context, AppListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        int lastVersion = prefs.getInt(PREF_VERSION, 0);
        int runNumber = prefs.getInt(PREF_RUN_NUMBER, 0);

        try {
            SharedPreferences.Editor editor = prefs.edit();

            // If this lookup throws, no callback fires and nothing is written, so the run is not
            // counted.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;

            // A zero run count means getInfo has never completed before, so the first-run callback
            // fires before the count is raised to 1.
            if (runNumber == 0) {
                listener.onFirstRun();
            }
            // The first stored version is only recorded and never reported as an update. With 5
            // stored and 7 installed, onUpdated(5, 7) fires and 7 is saved, while a lower
            // installed version is ignored.
            if (lastVersion == 0) {
                editor.putInt(PREF_VERSION, currentVersion);
            } else if (lastVersion > 0 && currentVersion > lastVersion) {
                listener.onUpdated(lastVersion, currentVersion);
                editor.putInt(PREF_VERSION, currentVersion);
            }
            runNumber++;
            listener.onRunNumber(runNumber);
            editor.putInt(PREF_RUN_NUMBER, runNumber);

            editor.apply();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static void remind(String tag, Context context, long periodInMillis, RemindListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null tag uses the bare key, and every other tag keeps its own last time.
        String key = PREF_LAST_REMINDER + (tag == null ? "" : tag);
        long lastTime = prefs.getLong(key, 0);
        long nowTime = System.currentTimeMillis();

        // With no stored time, lastTime is 0, so the first call fires for any period shorter than
        // the current epoch time; the time is saved only when the reminder fires.
        if (nowTime - lastTime > periodInMillis) {
            listener.onReminder();
            prefs.edit().putLong(key, nowTime).apply();
        }
    }

    public static interface RemindListener {
        void onReminder();
    }

    public static interface AppListener {
        void onFirstRun();

        void onUpdated(int oldVersion, int newVersion);

        void onRunNumber(int run);
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class SimpleAppListener implements AppListener {

        @Override
        public void onFirstRun() {

        }

        @Override
        public void onUpdated(int oldVersion, int newVersion) {

        }

        @Override
        public void onRunNumber(int run) {

        }
    }
}
