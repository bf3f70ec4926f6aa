/*
 * Singleton that parses all stations once from a raw XML resource, sorts them by name and serves
 * them. On request, it first attaches to each station every line whose route lists that station's
 * id. This class and LineProvider call into each other: a line lookup that needs stations asks
 * here by id, but that lookup asks LineProvider only for plain lines, so the two never recurse.
 */
package com.veldaro.zet.map.data.station;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.veldaro.zet.R;
import com.veldaro.zet.map.data.line.Line;
import com.veldaro.zet.map.data.line.LineProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class StationProvider {

    private Context mContext;
    private List<Station> data;

    private static StationProvider sInstance = null;

    public static StationProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StationProvider(context);
        }
        return sInstance;
    }

    private StationProvider(Context context) {
        mContext = context.getApplicationContext();
        data = new ArrayList<Station>();

        try (InputStream is = mContext.getResources().openRawResource(R.raw.stations)) {
            Serializer serializer = new Persister();
            Stations stations = serializer.read(Stations.class, is);
            data = stations.getStations();

            // Sorted with String.compareTo, so the order is case-sensitive: "Zoo" comes before
            // "avenue".
            Collections.sort(data, new Comparator<Station>() {

                @Override
                public int compare(Station object1, Station object2) {
                    return object1.getName().compareTo(object2.getName());
                }

            });


        } catch (Exception e) {
            // A failure is only logged; if the read failed, data stays the empty list set above
            // and lookups find nothing.
            Log.e(getClass().getName(), "No stations - parse error");
        }
    }

    public List<Station> getStations(boolean withLines) {
        if (withLines) {
            LineProvider lineProvider = LineProvider.getInstance(mContext);
            for (Station station : data) {
                // Only stations without lines are filled, so repeated calls add no duplicates.
                if (station.getLines().size() == 0) {
                    List<Line> linesList = lineProvider.getLines();
                    for (Line line : linesList) {
                        // The long id is boxed to Long, so contains matches by value against the
                        // parsed route.
                        if (line.getRouteList().contains(station.getId())) {
                            station.addLine(line);
                        }
                    }
                }
            }
        }
        return data;
    }

    public List<Station> getStations() {
        return getStations(false);
    }

    public Station getStationById(long id) {
        // Uses getStations(true), so the matching station already has its lines; returns null when
        // no id matches.
        List<Station> data = getStations(true);
        for (Station station : data) {
            if (station.getId() == id) {
                return station;
            }
        }
        return null;
    }

    public LatLngBounds getLatLngBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<Station> data = getStations();
        for (Station station : data) {
            builder.include(station.getLatLng());
        }
        // build() throws IllegalStateException if no station was included, as happens when parsing
        // failed.
        return builder.build();
    }
}
