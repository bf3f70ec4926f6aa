/*
 * Tests MapFragment with the map and the line data from the website replacement. It covers the
 * line picker dialog and the drawer filter, each drawing polylines and showing route markers. It
 * also covers keeping the selection in Prefs, the station info window with distance and line
 * numbers, nearest stations that follow location updates, the map type and traffic preferences,
 * and recreation. The map, the drawer filter and the picker dialog all live in the MapFragment's
 * child fragment manager, which the helpers query.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.veldaro.zet.activities.Main;
import com.veldaro.zet.map.fragments.LinesFragment;
import com.veldaro.zet.map.fragments.MapFragment;
import com.veldaro.zet.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTestCase {

    private static FragmentManager children(Main main) {
        return ((MapFragment) shown(main)).getChildFragmentManager();
    }

    private static GoogleMap map(Main main) {
        return ((SupportMapFragment) children(main).findFragmentById(R.id.map_map)).getMap();
    }

    /**
     * Both the picker dialog and the drawer filter are LinesFragments; only one with a showing
     * dialog counts. Null means no picker is open.
     */
    private static LinesFragment dialog(Main main) {
        for (Fragment f : children(main).getFragments()) {
            if (f instanceof LinesFragment && ((LinesFragment) f).getDialog() != null
                    && ((LinesFragment) f).getDialog().isShowing()) return (LinesFragment) f;
        }
        return null;
    }

    private static void click(ListView list, int position) {
        // The adapter's id is passed as the item id, as a real tap does.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /**
     * Hidden markers stay on the map, so only visible ones are counted.
     */
    private static List<Marker> visibleMarkers(GoogleMap map) {
        List<Marker> visible = new ArrayList<Marker>();
        for (Marker m : map.getMarkers()) if (m.isVisible()) visible.add(m);
        return visible;
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void linesAreChosenDrawnHiddenClearedAndKept() throws Exception {
        Main main = launch();
        GoogleMap map = map(main);
        // The camera starts on fixed bounds: south-west latitude 45.7820 and north-east longitude
        // 16.0561.
        assertEquals(45.7820, map.getCamera().bounds.southwest.latitude, 1e-9);
        assertEquals(16.0561, map.getCamera().bounds.northeast.longitude, 1e-9);

        // With no saved selection the picker opens by itself, listing all 7 lines.
        LinesFragment picker = dialog(main);
        ListView list = (ListView) picker.getView().findViewById(R.id.filter_listview);
        assertEquals(7, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        TextView number = (TextView) row.findViewById(R.id.filter_list_item_number);
        assertEquals("2", number.getText());
        // The number badge takes the line's colour as its background.
        assertEquals(0xFFE53935, ((ColorDrawable) number.getBackground()).getColor());
        assertEquals("Črnomerec - Savišće", ((TextView) row.findViewById(R.id.filter_list_item_name)).getText());

        click(list, 0);
        click(list, 1);
        assertEquals(2, map.getPolylines().size());
        Polyline line2 = map.getPolylines().get(0);
        assertEquals(0xFFE53935, line2.getColor());
        assertEquals(6, line2.getPoints().size());
        assertEquals(13, visibleMarkers(map).size());
        click(list, 0);
        assertFalse(line2.isVisible());
        assertEquals(7, visibleMarkers(map).size());
        assertEquals(List.of(1L), Prefs.getUserSelectedLines(main));

        // The map's right drawer holds the same filter, with Clear.
        LinesFragment filter = (LinesFragment) children(main).findFragmentById(R.id.map_filter);
        View clear = filter.getView().findViewById(R.id.filter_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // The drawer list checks the same line the dialog chose.
        assertTrue(((ListView) filter.getView().findViewById(R.id.filter_listview)).isItemChecked(1));
        // Clear hides every marker and then hides itself.
        clear.performClick();
        assertEquals(0, visibleMarkers(map).size());
        assertEquals(View.GONE, clear.getVisibility());

        // After row 3 is chosen and the app relaunched, a saved selection exists, so no picker
        // opens and the map draws that one line in its colour.
        click(list, 3);
        main.finish();
        Main next = launch();
        assertNull(dialog(next));
        assertEquals(1, map(next).getPolylines().size());
        assertEquals(0xFF8E24AA, map(next).getPolylines().get(0).getColor());
    }

    @Test
    public void stationInfoWindowListsLinesAndDistanceAndOpensItsLines() throws Exception {
        Main main = launch();
        // Choosing row 2 puts the station markers on the map.
        click((ListView) dialog(main).getView().findViewById(R.id.filter_listview), 2);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(45.8131, 15.9872));
        idleFor(10);
        GoogleMap map = map(main);
        Marker jelacic = null;
        for (Marker m : map.getMarkers()) if ("Trg bana Jelačića".equals(m.getTitle())) jelacic = m;
        View info = map.showInfoWindow(jelacic);
        assertEquals("Trg bana Jelačića", ((TextView) info.findViewById(R.id.map_info_title)).getText());
        // The distance is measured from the simulated location to the station.
        assertEquals("777 m", ((TextView) info.findViewById(R.id.map_info_distance)).getText().toString());
        ViewGroup bubbles = (ViewGroup) info.findViewById(R.id.map_info_container);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < bubbles.getChildCount(); i++) numbers.add(((TextView) bubbles.getChildAt(i)).getText().toString());
        // Line numbers are in numeric order: "6" comes before "11", unlike string order.
        assertEquals(List.of("6", "11", "17", "31", "34"), numbers);

        dialog(main).dismiss();
        idleFor(10);
        // Clicking the info window opens the picker titled with the station, listing only its 5
        // lines.
        map.clickInfoWindow(jelacic);
        idleFor(10);
        LinesFragment lines = dialog(main);
        assertEquals("Trg bana Jelačića", shadowOf(lines.getDialog()).getTitle());
        assertEquals(5, ((ListView) lines.getView().findViewById(R.id.filter_listview)).getAdapter().getCount());
    }

    @Test
    public void nearestStationsFollowTheUser() throws Exception {
        Main main = launch();
        dialog(main).dismiss();
        actionBarMenu(main).performIdentifierAction(R.id.menu_map_closest_stations, 0);
        // Before any location fix, the action only shows a toast.
        assertEquals(main.getString(R.string.waiting_for_location), ShadowToast.getTextOfLatestToast());

        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(45.8080, 15.9780));
        idleFor(10);
        GoogleMap map = map(main);
        // With a fix, the action shows the 3 stations nearest to it.
        actionBarMenu(main).performIdentifierAction(R.id.menu_map_closest_stations, 0);
        List<String> titles = new ArrayList<String>();
        for (Marker m : visibleMarkers(map)) titles.add(m.getTitle());
        assertEquals(3, titles.size());
        assertTrue(titles.containsAll(List.of("Glavni kolodvor", "Zrinjevac", "Trg bana Jelačića")));

        // A new fix updates the nearest set without another tap, and only those 3 markers exist on
        // the map.
        shadowOf(lm).simulateLocation(at(45.8320, 16.0550));
        idleFor(10);
        titles.clear();
        for (Marker m : visibleMarkers(map)) titles.add(m.getTitle());
        assertTrue(titles.contains("Dubrava"));
        assertEquals(3, titles.size());
        assertEquals(3, map.getMarkers().size());

        // The same action again hides them all.
        actionBarMenu(main).performIdentifierAction(R.id.menu_map_closest_stations, 0);
        assertEquals(0, visibleMarkers(map).size());
    }

    @Test
    public void mapTypeAndTrafficFromSettingsReachTheMap() throws Exception {
        Main main = launch();
        GoogleMap map = map(main);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertFalse(map.isTrafficEnabled());
        // Preference changes reach the live map without a relaunch: "hybrid" gives hybrid with
        // traffic, and "terrain" gives terrain.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("key_map_type", "hybrid").putBoolean("key_map_traffic", true).commit();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_map_type", "terrain").commit();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
    }

    @Test
    public void aReCreatedActivityKeepsOneMapAndOneLineFilter() throws Exception {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        idleFor(500);
        c.recreate();
        idleFor(10);
        View map = shown(c.get()).getView();
        // One child in each container shows that the map and the filter restored by recreation
        // were not added a second time.
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.map_map)).getChildCount());
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.map_filter)).getChildCount());
    }
}
