/*
 * Stand-in for the Maps API's Polyline: one line that the map holds, with its visibility.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions mOptions;
    private boolean mVisible = true;

    public Polyline(PolylineOptions options) {
        mOptions = options;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }

    public int getColor() {
        return mOptions.getColor();
    }
}
