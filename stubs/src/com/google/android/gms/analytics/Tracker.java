/*
 * Stand-in for Google Analytics' Tracker: no analytics server exists here, so the hits that the
 * app sends are kept in memory, each with the screen name set at the time.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String mScreenName;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("&cd", mScreenName);
        mHits.add(sent);
    }

    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
