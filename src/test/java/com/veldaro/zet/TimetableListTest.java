/*
 * Robolectric UI tests that open the Main activity, pick the tram or bus timetable from the menu
 * and check what the shown fragment's list holds: category headers and route titles, search
 * filtering with a highlighted match, pull-to-refresh, rows disabled after the network drops, and
 * an error toast while the site is stopped. The list tests reach the list through listOf, which
 * waits for data. The first two compare it through rows, which turns the adapter into strings for
 * one assertEquals. The helpers launch, tap, shown, waitFor and idleFor come from AppTestCase.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.zet.activities.Main;
import com.veldaro.zet.timetable.adapters.TimetableAdapter;
import com.veldaro.zet.timetable.fragments.TimetableBusListFragment;
import com.veldaro.zet.timetable.fragments.TimetableListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class TimetableListTest extends AppTestCase {

    /**
     * Looks up the list in whichever fragment is shown and blocks until its adapter has at least
     * one row, so callers never assert against a list whose data has not arrived yet.
     */
    static ListView listOf(Main main) throws Exception {
        final ListView list = (ListView) shown(main).getView().findViewById(R.id.timetable_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Flattens the adapter by building each position's view afresh with no convertView. A view
     * that has a header TextView adds "# " plus the header text before its title, so a position
     * that opens a category yields two strings. For the tram list, 6 positions give 10 strings.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) v.findViewById(R.id.list_item_timetable_header_textview);
            if (header != null) rows.add("# " + header.getText());
            rows.add(((TextView) v.findViewById(R.id.timetable_item_title)).getText().toString());
        }
        return rows;
    }

    @Test
    public void tramListShowsCategoriesSearchAndRefresh() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_tram_timetable);
        assertEquals("Tram", subtitle(main));
        ListView list = listOf(main);
        // Four headers over six routes means the adapter counts 6 positions, with a header only on
        // each category's first row. The third category has an empty name, so its header reads "#
        // ".
        assertEquals(List.of("# Dnevne linije", "2 Črnomerec - Savišće", "4 Savski most - Dubec",
                "# Posebne linije", "6 Črnomerec - Sopot",
                "# ", "15 Mihaljevac - Gračansko Dolje",
                "# Noćne linije", "31 Črnomerec - Savski most", "34 Prečko - Dubec"), rows(list));
        // Position 1 is "4 Savski most - Dubec". It is enabled here, in contrast with
        // rowsAreDisabledOffline after the network goes away.
        assertTrue(list.getAdapter().isEnabled(1));

        MenuItem search = actionBarMenu(main).findItem(R.id.menu_timetable_search);
        // The query is set on the expanded action view without submitting, so nothing is applied
        // at once.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("SAV", false);
        // Upper-case "SAV" still keeps routes 2, 4 and 31 (Savišće, Savski, Savski), so matching
        // ignores case. Routes 6, 15 and 34 go, and 31 now carries the night header as the first
        // row left in its category.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("# Dnevne linije", "2 Črnomerec - Savišće", "4 Savski most - Dubec",
                "# Noćne linije", "31 Črnomerec - Savski most"), rows(list));
        // Position 1 after filtering is "4 Savski most - Dubec"; its title text is a Spanned
        // carrying one background span for the match.
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.timetable_item_title);
        // An end of 99 only has to pass the title's length so that every span in it is returned.
        BackgroundColorSpan[] spans = ((Spanned) title.getText()).getSpans(0, 99, BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // The span starts at index 2, just after "4 ", where "Sav" begins, so the highlight marks
        // the match and not the whole title.
        assertEquals(2, ((Spanned) title.getText()).getSpanStart(spans[0]));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) shown(main).getView().findViewById(R.id.timetable_refresh);
        ((TimetableListFragment) shown(main)).onRefresh();
        // onRefresh is called directly instead of through a swipe. The refreshing flag must
        // already be on when it returns and must clear once the reload finishes.
        assertTrue(refresh.isRefreshing());
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void busListShowsBothBusPages() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_bus_timetable);
        // The bus menu item brings in a TimetableBusListFragment rather than the tram list's plain
        // fragment.
        assertTrue(shown(main) instanceof TimetableBusListFragment);
        assertEquals("Bus", subtitle(main));
        // The expected rows cover two categories, city and suburban lines, in one list.
        assertEquals(List.of("# Gradske linije", "101 Britanski trg - Gornje Prekrižje", "109 Črnomerec - Dugave",
                "# Prigradske linije", "268 Glavni kolodvor - Velika Gorica"), rows(listOf(main)));
    }

    @Test
    public void rowsAreDisabledOffline() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_tram_timetable);
        ListView list = listOf(main);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. Broadcasting CONNECTIVITY_ACTION lets
        // whatever listens for network changes react, and idleFor(10) gives it time to run before
        // the checks.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(10);
        // The adapter and the freshly built row view must both report position 1 as disabled.
        assertFalse(list.getAdapter().isEnabled(1));
        assertFalse(list.getAdapter().getView(1, null, list).isEnabled());
    }

    @Test
    public void listEndsInErrorToastWithoutTheSite() throws Exception {
        // The site is stopped before launch so the very first load fails. finally restarts it even
        // when an assertion throws, so later tests find it running.
        stopSiteForTest();
        try {
            Main main = launch();
            tap(main, R.id.menu_tram_timetable);
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) shown(main).getView().findViewById(R.id.timetable_refresh);
            // The refresh spinner ending marks the failed load as done; the latest toast must then
            // be the app's error string.
            waitFor(() -> !refresh.isRefreshing());
            assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        } finally {
            startSite();
        }
    }
}
