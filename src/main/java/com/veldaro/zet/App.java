package com.veldaro.zet;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application; it holds the one analytics tracker that every screen reports to.
 */
public class App extends Application {

    private Tracker mTracker;

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
