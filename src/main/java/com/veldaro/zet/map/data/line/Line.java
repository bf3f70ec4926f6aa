/*
 * Simple XML model of one transit line read from the lines resource. Its route is a
 * comma-separated id string that is parsed on demand, and its color is parsed once and then
 * cached. LineProvider attaches the stations afterwards, and a line's identity is its id alone.
 */
package com.veldaro.zet.map.data.line;

import android.graphics.Color;

import com.veldaro.zet.map.data.station.Station;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip XML elements that have no matching field.
 */
@Root(strict = false)
public class Line {

    public static final int TYPE_DAY = 1;
    public static final int TYPE_NIGHT = 2;

    @Element
    private long id;

    @Element
    private String name;

    @Element(name = "color")
    private String colorString;

    @Element
    private int num; // number

    @Element
    private int type; // Line.TYPE_DAY / Line.TYPE_NIGHT

    @Element(required = false)
    private String timetableUrl;

    @Element
    private String route; // list with stations ids

    /**
     * Null until the first getRouteList call; after that the result is reused.
     */
    private List<Long> routeList;

    private List<Station> stations = new ArrayList<Station>();

    /**
     * -1 marks a color that has not been parsed yet.
     */
    private int color = -1;

    public long getId() {
        return id;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Lazily parses the comma-separated station ids of the route.
     */
    public List<Long> getRouteList() {
        if (routeList == null) {
            // Example: "3,17,42" becomes [3, 17, 42]; an empty or non-numeric piece makes
            // Long.valueOf throw NumberFormatException.
            String[] stationIds = route.split(",");
            routeList = new ArrayList<Long>();
            for (String id : stationIds) {
                routeList.add(Long.valueOf(id));
            }
        }
        return routeList;
    }

    public int getColor() {
        if (color == -1) {
            // Any parse failure, including a missing color value, falls back to the fixed color,
            // which is then cached.
            try {
                color = Color.parseColor(colorString);
            } catch (Exception e) {
                color = 0xff0099cc; // fallback color
            }
        }
        return color;
    }

    public List<Station> getStations() {
        return stations;
    }

    public boolean addStation(Station item) {
        return stations.add(item);
    }

    public String getTimetableUrl() {
        return timetableUrl;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits with high XOR low; for id 5 the result is 31 + 5 = 36.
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
        Line other = (Line) obj;
        // Only the id counts, matching hashCode, so two parsed copies of the same line are equal.
        if (id != other.id)
            return false;
        return true;
    }
}
