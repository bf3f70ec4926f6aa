/*
 * Stand-in for the Maps API's Marker: one marker that the map holds, with its visibility.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private boolean mVisible;

    public Marker(MarkerOptions options) {
        mOptions = options;
        mVisible = options.isVisible();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }
}
