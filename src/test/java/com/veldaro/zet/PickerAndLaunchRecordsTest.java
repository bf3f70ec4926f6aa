/*
 * Checks that the timetable picker hands a tapped item to its listener instead of opening a
 * screen, with options hidden. It also checks that AppInfoManager reports first run, run numbers
 * and version upgrades in order, and that remind fires once per tag within a period. Record turns
 * each callback into a string so a whole call sequence can be compared as one list.
 */
package com.veldaro.zet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.veldaro.zet.activities.Main;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.fragments.TimetableAllListFragment;
import com.veldaro.zet.utils.AppInfoManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PickerAndLaunchRecordsTest extends AppTestCase {

    @Test
    public void pickerTabsHandTappedItemsToTheListener() throws Exception {
        Main main = launch();
        TimetableAllListFragment picker = TimetableAllListFragment.newInstance();
        final List<Item> picked = new ArrayList<Item>();
        picker.setListener(picked::add);
        // The picker replaces Main's content, and its listener is just a method reference to the
        // list's add.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, picker).commit();
        idleFor(10);
        ViewPager pager = (ViewPager) picker.getView().findViewById(R.id.viewpager);
        assertEquals("FAVOURITES", pager.getAdapter().getPageTitle(0));
        assertEquals("TRAM", pager.getAdapter().getPageTitle(1));
        assertEquals("BUS", pager.getAdapter().getPageTitle(2));

        pager.setCurrentItem(2, false);
        idleFor(10);
        // Child fragment 2 is the bus tab, which the test reaches by switching the pager to page
        // 2.
        Fragment bus = picker.getChildFragmentManager().getFragments().get(2);
        ListView list = (ListView) bus.getView().findViewById(R.id.timetable_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // In picker mode each row's options button is hidden.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list)
                .findViewById(R.id.timetable_item_options_button).getVisibility());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals("101 Britanski trg - Gornje Prekrižje", picked.get(0).getTitle());
        // A tap goes only to the listener, and no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static class Record extends AppInfoManager.SimpleAppListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onFirstRun() {
            calls.add("first");
        }

        @Override
        public void onUpdated(int oldVersion, int newVersion) {
            calls.add(oldVersion + "->" + newVersion);
        }

        @Override
        public void onRunNumber(int run) {
            calls.add("run " + run);
        }
    }

    /**
     * A new Record for each call means the list holds just that call's callbacks.
     */
    private static List<String> getInfo(Context context) {
        Record record = new Record();
        AppInfoManager.getInfo(context, record);
        return record.calls;
    }

    @Test
    public void launchRecordsCountRunsAndUpdates() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(List.of("first", "run 1"), getInfo(context));
        assertEquals(List.of("run 2"), getInfo(context));
        // The shadow's package info is mutable, so the next getInfo sees a different versionCode.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionCode = 3;
        // Going from the first seen version 1 to 3 reports "1->3" before the run number.
        assertEquals(List.of("1->3", "run 3"), getInfo(context));
        info.versionCode = 2;
        // Dropping back to 2 reports no update, only the next run.
        assertEquals(List.of("run 4"), getInfo(context));
    }

    @Test
    public void remindFiresOncePerPeriodAndTag() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final int[] fired = new int[1];
        AppInfoManager.RemindListener listener = () -> fired[0]++;
        // The period is 500 ms. The second "rate" call comes within it and does not fire, while
        // "share" is tracked separately.
        AppInfoManager.remind("rate", context, 500, listener);
        AppInfoManager.remind("rate", context, 500, listener);
        assertEquals(1, fired[0]);
        AppInfoManager.remind("share", context, 500, listener);
        assertEquals(2, fired[0]);
        Thread.sleep(600);
        // After 600 ms the period has passed, so "rate" fires again.
        AppInfoManager.remind("rate", context, 500, listener);
        assertEquals(3, fired[0]);
    }
}
