package com.veldaro.zet.timetable.fragments;

import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.utils.CommonStorage;

/**
 * Favorites page; it loads the bus timetable type and refreshes whenever stored favorites change.
 */
public class TimetableFavoritesListFragment extends TimetableListFragment {

    public static TimetableFavoritesListFragment newInstance() {
        return new TimetableFavoritesListFragment();
    }

    @Override
    public void getTimetable(TimetableDataProvider.Listener<Timetable> listener, boolean forceNetwork) {
        TimetableDataProvider.getInstance(getActivity())
                .getTimetable(Timetable.Type.BUS, forceNetwork, listener);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mTimetableFavoritesChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any change to the favorites preferences refreshes the list, whatever the key.
            notifyDataSetChanged();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so changes made on another screen while
        // this is stopped are not seen until the next start.
        CommonStorage.registerOnTimetableFavoritesChangeListener(getActivity(), mTimetableFavoritesChangedListener);

        Tracker t = ((App) getActivity().getApplication()).getTracker();
        t.setScreenName("Favorites Timetable");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, while getActivity still returns the activity it was
        // registered with.
        CommonStorage.unregisterOnTimetableFavoritesChangeListener(getActivity(), mTimetableFavoritesChangedListener);
        super.onStop();
    }
}
