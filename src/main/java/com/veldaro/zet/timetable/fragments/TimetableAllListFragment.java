/*
 * Hosts a three-page tab pager whose pages are the favourites, tram and bus timetable lists, each
 * put into picker mode and given the listener supplied by the host. Views are found in
 * onCreateView and the adapter is attached in onActivityCreated, so the pager exists before it
 * gets its adapter. Each page copies mListener when getItem creates it, so the host should call
 * setListener before the pages are built. Page titles come from string resources upper-cased with
 * the US locale.
 */
package com.veldaro.zet.timetable.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldaro.zet.R;

import java.util.Locale;

public class TimetableAllListFragment extends Fragment {

    private ViewPager mViewPager;
    private PagerTabStrip mPagerTabStrip;
    /**
     * Listener handed to each page created in getItem; null until setListener is called.
     */
    private TimetableListFragment.Listener mListener;

    public static TimetableAllListFragment newInstance() {
        return new TimetableAllListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_viewpager, container, false);

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mPagerTabStrip = (PagerTabStrip) v.findViewById(R.id.pagertabstrip);
        // No full-width line is drawn along the bottom of the whole strip; the indicator under the
        // current tab remains.
        mPagerTabStrip.setDrawFullUnderline(false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the page fragments children of this fragment, so they
        // are saved and restored with it rather than with the activity.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public int getCount() {
                // Must match the cases in getItem and getPageTitle; a position outside 0 to 2
                // would yield a null fragment and an empty title.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                // Stays null only for a position that none of the cases below handles.
                Fragment f = null;
                TimetableListFragment listFragment;

                switch (position) {
                    case 0:
                        // Favorites
                        listFragment = TimetableFavoritesListFragment.newInstance();
                        listFragment.setPickerMode(true);
                        listFragment.setListener(mListener);

                        f = listFragment;

                        break;
                    case 1:
                        // Tram timetables
                        listFragment = TimetableTramListFragment.newInstance();
                        listFragment.setPickerMode(true);
                        listFragment.setListener(mListener);

                        f = listFragment;

                        break;
                    case 2:
                        // Bus timetables
                        listFragment = TimetableBusListFragment.newInstance();
                        listFragment.setPickerMode(true);
                        listFragment.setListener(mListener);

                        f = listFragment;

                        break;
                }

                return f;
            }

            @SuppressLint("DefaultLocale")
            @Override
            public CharSequence getPageTitle(int position) {
                String title = "";

                switch (position) {
                    case 0:
                        // Locale.US keeps the upper-casing the same whatever the device locale is,
                        // which is what the lint suppression above accepts.
                        title = getString(R.string.favorites).toUpperCase(Locale.US);
                        break;
                    case 1:
                        title = getString(R.string.tram).toUpperCase(Locale.US);
                        break;
                    case 2:
                        title = getString(R.string.bus).toUpperCase(Locale.US);
                        break;
                }

                return title;
            }
        });
    }

    /**
     * Pages already created keep the listener they were given; only pages built after this call
     * receive the new one.
     */
    public void setListener(TimetableListFragment.Listener listener) {
        this.mListener = listener;
    }
}
