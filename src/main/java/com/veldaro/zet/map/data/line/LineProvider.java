/*
 * Singleton that parses all lines once from a raw XML resource and serves them. On request, it
 * first attaches each line's Station objects, looked up through StationProvider by route id. Every
 * caller gets the same list objects, so stations attached once stay attached.
 */
package com.veldaro.zet.map.data.line;

import android.content.Context;

import com.veldaro.zet.R;
import com.veldaro.zet.map.data.station.StationProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LineProvider {

    private Context mContext;
    private List<Line> data;

    private static LineProvider sInstance = null;

    public static LineProvider getInstance(Context context) {
        if (sInstance == null) {
            // The application context of the first call is kept for the singleton's lifetime. The
            // check is not synchronized.
            sInstance = new LineProvider(context);
        }
        return sInstance;
    }

    private LineProvider(Context context) {
        mContext = context.getApplicationContext();
        data = new ArrayList<Line>();
        // Try-with-resources closes the stream. Any read or parse error becomes a
        // RuntimeException, so the first getInstance call fails instead of yielding an empty
        // provider.
        try (InputStream is = mContext.getResources().openRawResource(R.raw.lines)) {
            Serializer serializer = new Persister();
            Lines lines = serializer
                    .read(Lines.class, is);
            data = lines.getLines();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public List<Line> getLines(boolean withStations) {
        if (withStations) {
            StationProvider stationProvider = StationProvider.getInstance(mContext);
            for (Line line : data) {
                // Only lines without stations are filled, so repeated calls add no duplicates; an
                // id that matches no station adds null.
                if (line.getStations().size() == 0) {
                    List<Long> route = line.getRouteList();
                    for (int i = 0; i < route.size(); i++) {
                        line.addStation(stationProvider.getStationById(route.get(i)));
                    }
                }
            }
        }
        return data;
    }

    public List<Line> getLines() {
        return getLines(false);
    }

    public List<Line> getLinesWithType(int type) {
        List<Line> retval = new ArrayList<Line>();
        // Filtering by type does not need stations, so this skips the station lookups.
        List<Line> data = getLines();
        for (Line line : data) {
            if (line.getType() == type) {
                retval.add(line);
            }
        }

        return retval;
    }

    public Line getLineById(long id) {
        // Uses getLines(true), so the returned line has its stations attached; null means no line
        // has this id.
        List<Line> data = getLines(true);
        for (Line line : data) {
            if (line.getId() == id) {
                return line;
            }
        }
        return null;
    }
}
