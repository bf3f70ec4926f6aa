/*
 * Simple XML model of one stop with its coordinates. Its lines list starts empty and is filled by
 * StationProvider.getStations(true), so the day and night checks return false until then. Identity
 * is the id alone, as in Line.
 */
package com.veldaro.zet.map.data.station;

import com.google.android.gms.maps.model.LatLng;
import com.veldaro.zet.map.data.line.Line;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Station {

    @Element
    private long id;

    @Element
    private String name;

    @Element
    private double lat;

    @Element
    private double lng;

    private ArrayList<Line> lines = new ArrayList<Line>();

    /**
     * True as soon as one attached line has TYPE_DAY; false for an empty list.
     */
    public boolean hasDayLines() {
        for (Line line : lines) {
            if (line.getType() == Line.TYPE_DAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasDayLines, but for TYPE_NIGHT.
     */
    public boolean hasNightLines() {
        for (Line line : lines) {
            if (line.getType() == Line.TYPE_NIGHT) {
                return true;
            }
        }
        return false;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    public boolean addLine(Line item) {
        return lines.add(item);
    }

    public LatLng getLatLng() {
        // A new LatLng is built on each call from the stored lat and lng.
        return new LatLng(lat, lng);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality use only the id, so contains on a list of stations matches by id.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Station other = (Station) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
