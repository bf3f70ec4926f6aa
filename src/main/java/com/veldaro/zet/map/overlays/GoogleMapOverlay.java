/*
 * Common contract for a group of map markers that can be shown or hidden together. Each overlay
 * supplies info windows for its own markers and handles clicks on them, so one map adapter can
 * pass each call to every overlay in turn.
 */
package com.veldaro.zet.map.overlays;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.veldaro.zet.map.data.station.Station;

public abstract class GoogleMapOverlay {

    public interface Listener {
        void onInfoWindowClicked(Marker marker, Station station);
    }

    public abstract void show();

    public abstract void hide();

    /**
     * @see GoogleMap.InfoWindowAdapter#getInfoWindow(Marker)
     */
    public abstract View getInfoWindow(Marker marker);

    /**
     * @see GoogleMap.InfoWindowAdapter#getInfoContents(Marker)
     */
    public abstract View getInfoContents(Marker marker);

    /**
     * @see GoogleMap.OnInfoWindowClickListener#onInfoWindowClick(Marker)
     *
     * @return true if marker belongs to this overlay, false otherwise
     */
    public abstract boolean onInfoWindowClick(Marker marker);
}
