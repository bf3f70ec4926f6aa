/*
 * Stand-in for the Maps API's Marker: one marker that the map holds, with its visibility, until it
 * is removed from the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;
    private boolean mVisible;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
        mVisible = options.isVisible();
    }

    public void remove() {
        mMapMarkers.remove(this);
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
