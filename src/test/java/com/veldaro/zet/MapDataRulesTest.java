/*
 * Tests Prefs' line selection, stored as a '#'-joined string under "lines" in the "zetPrefs"
 * preferences. It also tests line parsing with the Simple XML Persister and how StationProvider
 * and LineProvider link stations to lines through routes, using the data served by the website
 * replacement.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.veldaro.zet.map.data.line.Line;
import com.veldaro.zet.map.data.line.LineProvider;
import com.veldaro.zet.map.data.line.Lines;
import com.veldaro.zet.map.data.station.Station;
import com.veldaro.zet.map.data.station.StationProvider;
import com.veldaro.zet.utils.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.List;

public class MapDataRulesTest extends AppTestCase {

    /**
     * Writes the raw string into the same preferences file and key that Prefs reads; mode 0 is
     * private.
     */
    private static void storeLines(Context context, String value) {
        context.getSharedPreferences("zetPrefs", 0).edit().putString("lines", value).commit();
    }

    @Test
    public void lineSelectionReadsIdsAndBooleanFlagsTogglesAndClears() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Prefs.getUserSelectedLines(context).isEmpty());
        // An id list: "3#12" reads as [3, 12].
        storeLines(context, "3#12");
        assertEquals(List.of(3L, 12L), Prefs.getUserSelectedLines(context));
        // A list of flags: positions 0 to 3 hold false, true, yes, true. Only positions 1 and 3
        // hold true, so the result is [1, 3]; "yes" does not count.
        storeLines(context, "false#true#yes#true");
        assertEquals(List.of(1L, 3L), Prefs.getUserSelectedLines(context));

        // toggleLine returns true when it adds a line, and the stored value is rewritten in the id
        // form: the flags [1, 3] plus 5 become "1#3#5".
        assertTrue(Prefs.toggleLine(context, 5L));
        assertEquals("1#3#5", context.getSharedPreferences("zetPrefs", 0).getString("lines", null));
        // It returns false when it removes a line that was selected.
        assertFalse(Prefs.toggleLine(context, 3L));
        assertEquals(List.of(1L, 5L), Prefs.getUserSelectedLines(context));
        Prefs.clearLines(context);
        assertTrue(Prefs.getUserSelectedLines(context).isEmpty());
    }

    @Test
    public void lineRouteAndColourParsing() throws Exception {
        // The first line carries an extra element that the parse must accept.
        Lines lines = new Persister().read(Lines.class, "<lines>"
                + "<line><id>1</id><name>A</name><color>#00FF00</color><num>7</num><type>1</type><route>12,7,30</route><extra>x</extra></line>"
                + "<line><id>2</id><name>B</name><color>green-ish</color><num>8</num><type>2</type><route>1</route></line>"
                + "</lines>");
        Line a = lines.getLines().get(0);
        assertEquals(List.of(12L, 7L, 30L), a.getRouteList());
        // "#00FF00" parses to full-alpha green, 0xFF00FF00.
        assertEquals(0xFF00FF00, a.getColor());
        // A colour that does not parse falls back to 0xff0099cc.
        assertEquals(0xff0099cc, lines.getLines().get(1).getColor());
        // Lines with the same id compare equal even when name, colour, number and route differ.
        assertEquals(lines.getLines().get(0), new Persister().read(Lines.class,
                "<lines><line><id>1</id><name>C</name><color>#000000</color><num>9</num><type>1</type><route>3</route></line></lines>")
                .getLines().get(0));
    }

    @Test
    public void stationsAndLinesAreLinkedByRoute() {
        Context context = RuntimeEnvironment.getApplication();
        StationProvider stations = StationProvider.getInstance(context);
        LineProvider lines = LineProvider.getInstance(context);

        List<String> route = new ArrayList<String>();
        // The line's stations come back in route order, not in name order.
        for (Station s : lines.getLineById(1).getStations()) route.add(s.getName());
        assertEquals(List.of("Savski most", "Studentski centar", "Glavni kolodvor", "Zrinjevac",
                "Draškovićeva", "Kvaternikov trg", "Dubrava"), route);
        // An unknown id gives null, both for lines and, below, for stations.
        assertNull(lines.getLineById(99));

        Station busStation = stations.getStationById(11);
        assertTrue(busStation.hasDayLines());
        assertFalse(busStation.hasNightLines());
        assertTrue(stations.getStationById(1).hasNightLines());
        assertNull(stations.getStationById(99));
        assertEquals(2, lines.getLinesWithType(Line.TYPE_NIGHT).size());

        List<Station> all = stations.getStations();
        // Stations are sorted by name in ascending order.
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getName().compareTo(all.get(i).getName()) <= 0);
        }
        LatLngBounds bounds = stations.getLatLngBounds();
        // The provider's bounds contain every station.
        for (Station s : all) assertTrue(bounds.contains(s.getLatLng()));
    }
}
