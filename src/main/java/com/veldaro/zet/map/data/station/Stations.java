/*
 * Root container that Simple XML fills from the stations resource; each inline station element
 * becomes one Station, and if there are none the list stays empty.
 */
package com.veldaro.zet.map.data.station;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Stations {

    @ElementList(name = "station", inline = true, required = false)
    private List<Station> stations = new ArrayList<Station>();

    public List<Station> getStations() {
        return stations;
    }
}
