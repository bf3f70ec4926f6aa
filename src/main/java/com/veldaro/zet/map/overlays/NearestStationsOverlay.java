/*
 * Keeps markers on the map for the three stations nearest to the user's location and gives them a
 * custom info window. Each setLocation call re-sorts all known stations by distance, drops markers
 * for stations no longer among the nearest and adds markers for new ones, so markers are created
 * only by setLocation, which MapFragment calls on show and on location updates. The mVisible flag
 * remembers show and hide, so markers added later match the current state. Info windows and
 * clicks are answered only for markers held in mMarkers.
 */
package com.veldaro.zet.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldaro.zet.R;
import com.veldaro.zet.map.data.line.Line;
import com.veldaro.zet.map.data.station.Station;
import com.veldaro.zet.map.data.station.StationProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NearestStationsOverlay extends GoogleMapOverlay {

    /**
     * Map to holds current markers stations.
     */
    private Map<Marker, Station> mMarkers;
    private Context mContext;
    private Listener mListener;
    private GoogleMap mGoogleMap;
    /**
     * Starts false; it becomes true on the first setLocation with stations and afterwards follows
     * show and hide.
     */
    private boolean mVisible;
    private View mInfoView;
    /**
     * Loaded once at construction; if it is null, setLocation does nothing.
     */
    private List<Station> mStations;

    public NearestStationsOverlay(Context context, Listener listener, GoogleMap googleMap) {
        mContext = context;
        mListener = listener;
        mGoogleMap = googleMap;
        mMarkers = new HashMap<>();
        mStations = StationProvider.getInstance(mContext).getStations();
    }

    @Override
    public void show() {
        mVisible = true;
        for (Marker marker : mMarkers.keySet()) {
            marker.setVisible(true);
        }
    }

    @Override
    public void hide() {
        mVisible = false;
        for(Marker marker : mMarkers.keySet()) {
            marker.setVisible(false);
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Replaces the whole window rather than only its contents, reusing one inflated view that
        // is refilled for each marker.
        if(mMarkers.containsKey(marker)) {
            if(mInfoView==null) {
                mInfoView = LayoutInflater.from(mContext).inflate(R.layout.map_info_content, null);
            }
            TextView textTitle = (TextView) mInfoView.findViewById(R.id.map_info_title);
            textTitle.setText(marker.getTitle());
            Station station = mMarkers.get(marker);

            // bubble size
            int bubbleDimen = 36;
            // bubble spacing
            int bubbleSpacing = 4;
            // Bubble size and spacing here are raw pixels, not scaled by density, so a bubble is
            // 36 px square on every screen.
            LinearLayout container = (LinearLayout) mInfoView.findViewById(R.id.map_info_container);
            container.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bubbleDimen, bubbleDimen);
            params.setMargins(0, bubbleSpacing, bubbleSpacing, bubbleSpacing);
            // for each line that passes through station create text view with it's number
            for (Line line : station.getLines()) {
                TextView bubble = new TextView(mContext);
                bubble.setText(String.valueOf(line.getNum()));
                bubble.setBackgroundColor(line.getColor());
                bubble.setTextSize(10f);
                bubble.setTypeface(Typeface.DEFAULT_BOLD);
                bubble.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                bubble.setTextColor(Color.WHITE);
                container.addView(bubble, params);
            }
            return mInfoView;
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Null because getInfoWindow already supplies the full window for this overlay's markers.
        return null;
    }

    @Override
    public boolean onInfoWindowClick(Marker marker) {
        // Same ownership rule as getInfoWindow: true means the marker belonged to this overlay.
        if(mMarkers.containsKey(marker)) {
            if(mListener!=null) {
                mListener.onInfoWindowClicked(marker, mMarkers.get(marker));
            }
            return true;
        }
        return false;
    }

    /**
     * Requires a non-null location. Sorting happens on mStations itself, so its order changes on
     * every call. Each comparison computes two distances, and equal distances compare as 0.
     */
    public void setLocation(final Location location) {
        if(mStations != null) {
            // first time
            if (mMarkers.isEmpty()) {
                // start visible
                mVisible = true;
            }
            // sort stations based on distance from user's current location
            Collections.sort(mStations, new Comparator<Station>() {
                @Override
                public int compare(Station lhs, Station rhs) {
                    float[] dl = new float[1];
                    float[] dr = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            lhs.getLatitude(), lhs.getLongitude(), dl);
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            rhs.getLatitude(), rhs.getLongitude(), dr);
                    return Float.compare(dl[0], dr[0]);
                }
            });
            // first three stations from sorted list are the nearest
            List<Station> nearest = mStations.subList(0, Math.min(3, mStations.size()));
            // nearest is a view of the first min(3, size) stations: with 5 stations it holds
            // indices 0 to 2, with 2 stations it holds both, and with none it is empty, so every
            // marker is removed. Membership is tested with contains and containsValue, so it
            // relies on Station equality.
            Iterator<Map.Entry<Marker, Station>> it = mMarkers.entrySet().iterator();
            while (it.hasNext()) {
                // delete markers until only nearest ones are left
                Map.Entry<Marker, Station> pair = it.next();
                if (!nearest.contains(pair.getValue())) {
                    // Removed markers leave the map and mMarkers; removing through the
                    // iterator avoids a concurrent modification error while walking the entry set.
                    pair.getKey().remove();
                    it.remove();
                }
            }
            // add nearest stations that currently do not have markers
            for (Station station : nearest) {
                // New markers take the current mVisible, so a station that becomes nearest while
                // the overlay is hidden stays hidden until show.
                if (!mMarkers.containsValue(station)) {
                    mMarkers.put(
                        mGoogleMap.addMarker(
                            new MarkerOptions()
                                .title(station.getName())
                                .position(station.getLatLng())
                                .visible(mVisible)),
                        station);
                }
            }
        }
    }

    /**
     * Reports the remembered state, which is false before the first setLocation with stations.
     */
    public boolean isVisible() {
        return mVisible;
    }

}
