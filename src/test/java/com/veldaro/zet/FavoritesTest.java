/*
 * Robolectric tests of timetable favourites. They cover starring in edit mode and from a row's
 * options popup, and stars persisting in CommonStorage across restarts. They also cover the
 * favourites list grouping starred rows under headings, drawer shortcuts that open a timetable or
 * hand its URL to another app, and launcher shortcuts. Rows are built fresh from the adapter, so
 * checks see the adapter's current state rather than the on-screen children.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.zet.activities.Main;
import com.veldaro.zet.timetable.activities.TimetableDetails;
import com.veldaro.zet.timetable.fragments.TimetableDetailsFragment;
import com.veldaro.zet.timetable.fragments.TimetableFavoritesListFragment;
import com.veldaro.zet.utils.CommonStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Set;

public class FavoritesTest extends AppTestCase {
    /**
     * The URLs under which the starred tram 4 and bus 109 timetables are stored; the assertions
     * compare CommonStorage's set against them.
     */
    private static final String TRAM_4 = "http://www.zet.hr/default.aspx?id=331";
    private static final String BUS_109 = "http://www.zet.hr/UserDocsImages/bus_109.pdf";

    /**
     * Passing a null convertView makes the adapter build a new row, so the star reflects the
     * current favourite state.
     */
    private static ImageButton star(ListView list, int position) {
        return (ImageButton) list.getAdapter().getView(position, null, list).findViewById(R.id.timetable_item_favorite_button);
    }

    /**
     * Opens a timetable list from the drawer, then switches it into edit mode through the
     * favourites action. It waits 100 ms for the menu to act, then checks that the row's star
     * shows. After the click, the same button must show the filled ic_favorite drawable.
     */
    private static void starInEditMode(Main main, int menuRowId, int position) throws Exception {
        tap(main, menuRowId);
        ListView list = TimetableListTest.listOf(main);
        actionBarMenu(main).performIdentifierAction(R.id.menu_timetable_favorites, 0);
        idleFor(100);
        ImageButton star = star(list, position);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        assertEquals(R.drawable.ic_favorite, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void starredTimetablesAreListedAfterRestartAndUnstarred() throws Exception {
        Main main = launch();
        starInEditMode(main, R.id.menu_tram_timetable, 1);
        main.finish();
        main = launch();
        starInEditMode(main, R.id.menu_bus_timetable, 1);
        // containsAll only requires both URLs to be stored; other entries would not fail it.
        assertTrue(CommonStorage.getFavoriteTimetableUrls(main).containsAll(List.of(TRAM_4, BUS_109)));

        // A restart: the timetables are read anew, the stars from storage.
        main.finish();
        // Clearing the cached providers forces the next launch to load the timetables from the
        // website replacement again, while favourites survive in storage.
        resetSingletons();
        main = launch();
        tap(main, R.id.menu_favorites_timetable);
        assertTrue(shown(main) instanceof TimetableFavoritesListFragment);
        ListView list = TimetableListTest.listOf(main);
        // The tram and the bus timetable each appear under their own category heading, so two
        // stars give four rows.
        assertEquals(List.of("# Dnevne linije", "4 Savski most - Dubec", "# Gradske linije", "109 Črnomerec - Dugave"),
                TimetableListTest.rows(list));
        assertEquals(R.drawable.ic_favorite, shadowOf(star(list, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_favorite, shadowOf(star(list, 1).getDrawable()).getCreatedFromResId());

        actionBarMenu(main).performIdentifierAction(R.id.menu_timetable_favorites, 0);
        idleFor(100);
        star(list, 0).performClick();
        // Polls until the list drops to one row, because the removal need not show at the moment
        // of the click.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("# Gradske linije", "109 Črnomerec - Dugave"), TimetableListTest.rows(list));
    }

    @Test
    public void shortcutsListFavouritesOpenThemAndAreRestored() throws Exception {
        // Stars are written into storage before launch and the shortcut preference is turned on,
        // so the drawer builds both shortcuts at startup.
        CommonStorage.toggleTimetableFavorite(RuntimeEnvironment.getApplication(), TRAM_4);
        CommonStorage.toggleTimetableFavorite(RuntimeEnvironment.getApplication(), BUS_109);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_timetable_shortcuts", true).commit();
        Main main = launch();
        LinearLayout shortcuts = (LinearLayout) main.findViewById(R.id.menu_timetable_shortcuts_container);
        waitFor(() -> shortcuts.getChildCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_timetable_shortcuts_label).getVisibility());
        // The test does not fix the order of the shortcuts, so the tram one is picked by its text.
        View tram = "4 Savski most - Dubec".equals(((TextView) shortcuts.getChildAt(0)).getText().toString())
                ? shortcuts.getChildAt(0) : shortcuts.getChildAt(1);
        assertEquals("4 Savski most - Dubec", ((TextView) tram).getText().toString());

        tram.performClick();
        idleFor(10);
        assertTrue(shown(main) instanceof TimetableDetailsFragment);
        assertEquals("4 Savski most - Dubec", subtitle(main));

        main.finish();
        // The details screen opened from a shortcut is what the next launch restores.
        Main next = launch();
        waitFor(() -> shown(next) instanceof TimetableDetailsFragment);
        assertEquals("4 Savski most - Dubec", subtitle(next));

        // Un-starring removes the shortcut.
        CommonStorage.toggleTimetableFavorite(next, TRAM_4);
        LinearLayout nextShortcuts = (LinearLayout) next.findViewById(R.id.menu_timetable_shortcuts_container);
        waitFor(() -> nextShortcuts.getChildCount() == 1);

        // With "open in app" off the URL goes to an outside app.
        PreferenceManager.getDefaultSharedPreferences(next).edit().putBoolean("key_timetable_pdf", false).commit();
        nextShortcuts.getChildAt(0).performClick();
        // The shortcut starts a chooser, not the URL itself; the wrapped intent in EXTRA_INTENT
        // carries the PDF URL as its data.
        Intent chooser = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(BUS_109, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /** Picks an item of the row's options popup, as a tap on it does. */
    private static void pickFromRowOptions(ListView list, int position, int itemId) {
        // Taps the options button on a freshly built row, then takes the application's most recent
        // popup window as a ListView of menu items.
        list.getAdapter().getView(position, null, list).findViewById(R.id.timetable_item_options_button).performClick();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Only the item with the matching id is clicked; if none matches, nothing happens and the
        // caller's assertions fail instead.
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == itemId) {
                popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, i);
            }
        }
    }

    @Test
    public void rowOptionsStarAndAddALauncherShortcut() throws Exception {
        Main main = launch();
        tap(main, R.id.menu_tram_timetable);
        ListView list = TimetableListTest.listOf(main);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.timetable_item_options_button).getVisibility());

        // Choosing Favourite from the popup stores the same URL that the star stores.
        pickFromRowOptions(list, 1, R.id.menu_popup_li_timetable_favorite);
        assertEquals(Set.of(TRAM_4), CommonStorage.getFavoriteTimetableUrls(main));
        tap(main, R.id.menu_favorites_timetable);
        assertEquals(List.of("# Dnevne linije", "4 Savski most - Dubec"), TimetableListTest.rows(TimetableListTest.listOf(main)));

        tap(main, R.id.menu_tram_timetable);
        pickFromRowOptions(TimetableListTest.listOf(main), 0, R.id.menu_popup_li_timetable_launcher);
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("2 Črnomerec - Savišće", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Starting TimetableDetails with the shortcut's intent must load that line's page into the
        // web view; the test polls because the page arrives over the network.
        TimetableDetails details = Robolectric.buildActivity(TimetableDetails.class, shortcut).setup().get();
        ShadowWebView web = shadowOf((WebView) details.findViewById(R.id.timetable_details_webview));
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Linija 2 Črnomerec - Savišće"));
    }
}
