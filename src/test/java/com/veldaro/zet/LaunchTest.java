/*
 * Tests Main's first launch. It checks the menu fragment, the map as the default screen, the
 * status line, the ad and the Tag Manager container loaded into ContainerHolderSingleton. It
 * checks that each drawer row opens its screen or activity and that the last choice survives
 * finishing, stopping and recreating the activity.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.veldaro.zet.activities.Main;
import com.veldaro.zet.activities.Settings;
import com.veldaro.zet.map.fragments.MapFragment;
import com.veldaro.zet.news.fragments.NewsFragment;
import com.veldaro.zet.timetable.fragments.TimetableBusListFragment;
import com.veldaro.zet.timetable.fragments.TimetableFavoritesListFragment;
import com.veldaro.zet.timetable.fragments.TimetableTramListFragment;
import com.veldaro.zet.utils.ContainerHolderSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LaunchTest extends AppTestCase {

    @Test
    public void launchShowsMenuMapConnectedStatusAdAndLoadsContainer() throws Exception {
        Main main = launch();
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_menu).getView());
        assertTrue(shown(main) instanceof MapFragment);
        // The action bar subtitle names the current screen.
        assertEquals("Map", subtitle(main));
        assertEquals("Connected", ((TextView) main.findViewById(R.id.main_status)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_ad).getVisibility());
        ContainerHolder holder = ContainerHolderSingleton.getContainerHolder();
        assertTrue(holder.getStatus().isSuccess());
        // The container value is compared with a tolerance of 1e-9 because it is a double.
        assertEquals(0.2, holder.getContainer().getDouble("banner_main_interstitial_impression_percent"), 1e-9);
        // Two seconds after launch the connected status line is gone.
        idleFor(2000);
        assertEquals(View.GONE, main.findViewById(R.id.main_status).getVisibility());
    }

    @Test
    public void statusLineFollowsConnectivity() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network before launch makes the status line start as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main main = launch();
        TextView status = (TextView) main.findViewById(R.id.main_status);
        assertEquals("No connection", status.getText().toString());

        // A Wi-Fi network that is only connecting, announced by the connectivity broadcast,
        // switches the still-visible status line to its waiting text.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(10);
        assertEquals("Waiting for connection…", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void drawerOpensEachScreenAndTheChoiceIsRemembered() throws Exception {
        Main main = launch();
        int[] rows = {R.id.menu_tram_timetable, R.id.menu_bus_timetable, R.id.menu_favorites_timetable,
                R.id.menu_news, R.id.menu_map};
        Class<?>[] screens = {TimetableTramListFragment.class, TimetableBusListFragment.class,
                TimetableFavoritesListFragment.class, NewsFragment.class, MapFragment.class};
        String[] titles = {"Tram", "Bus", "Favourites", "News", "Map"};
        // The rows, screens and titles arrays are paired by index, so they must keep the same
        // length and order.
        for (int i = 0; i < rows.length; i++) {
            tap(main, rows[i]);
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(titles[i], subtitle(main));
        }

        tap(main, R.id.menu_settings);
        // Settings starts its own activity rather than swapping the fragment.
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, R.id.menu_stream);
        // The stream row starts no activity and leaves the map in place.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shown(main) instanceof MapFragment);

        tap(main, R.id.menu_bus_timetable);
        // The bus screen is the last choice before finishing, so the next launch must open it.
        main.finish();
        Main next = launch();
        assertTrue(shown(next) instanceof TimetableBusListFragment);
        assertEquals("Bus", subtitle(next));
    }

    @Test
    public void aChoiceMadeJustBeforeLeavingOrRotatingIsShown() throws Exception {
        // An ActivityController gives the test the separate lifecycle steps that launch() hides.
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        idleFor(500);
        c.get().findViewById(R.id.menu_tram_timetable).performClick();
        // The tap comes just before pausing, saving and stopping, and the idle afterwards lets the
        // delayed fragment swap run while stopped. The restarted activity must still show the tram
        // list.
        c.pause().saveInstanceState(new Bundle()).stop();
        idleFor(500);
        c.restart().resume();
        assertTrue(shown(c.get()) instanceof TimetableTramListFragment);

        c.get().findViewById(R.id.menu_bus_timetable).performClick();
        // A recreate straight after the tap must still end on the bus screen with its subtitle.
        c.recreate();
        idleFor(500);
        assertTrue(shown(c.get()) instanceof TimetableBusListFragment);
        assertEquals("Bus", subtitle(c.get()));
    }
}
