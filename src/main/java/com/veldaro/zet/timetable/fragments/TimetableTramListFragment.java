/*
 * Supplies the tram timetable to the shared list fragment and reports a screen view each time the
 * fragment starts. getTimetable asks the data provider singleton for the TRAM type and passes
 * forceNetwork and the listener through unchanged.
 */
package com.veldaro.zet.timetable.fragments;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;

public class TimetableTramListFragment extends TimetableListFragment {

    public static TimetableTramListFragment newInstance() {
        return new TimetableTramListFragment();
    }

    public TimetableTramListFragment() {
    }

    @Override
    public void getTimetable(TimetableDataProvider.Listener<Timetable> listener, boolean forceNetwork) {
        TimetableDataProvider.getInstance(getActivity()).getTimetable(Timetable.Type.TRAM, forceNetwork, listener);
    }

    @Override
    public void onStart() {
        // super.onStart runs first, so the connectivity receiver is registered before the screen
        // view is sent.
        super.onStart();

        Tracker tracker = ((App) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Tram Timetable");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
