/*
 * Stand-in for Google Analytics' Tracker: no analytics server exists here, so the screen views and
 * events that the app sends go nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
