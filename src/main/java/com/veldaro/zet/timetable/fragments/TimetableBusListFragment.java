/*
 * Bus timetable list page: it feeds the base list the bus timetable from the shared data provider
 * and reports a screen view to analytics each time it starts.
 */
package com.veldaro.zet.timetable.fragments;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;

public class TimetableBusListFragment extends TimetableListFragment {

    public static TimetableBusListFragment newInstance() {
        return new TimetableBusListFragment();
    }

    @Override
    public void getTimetable(TimetableDataProvider.Listener<Timetable> listener, boolean forceNetwork) {
        // forceNetwork is passed through unchanged, and the result or error goes straight to the
        // listener supplied by the base list.
        TimetableDataProvider.getInstance(getActivity())
                .getTimetable(Timetable.Type.BUS, forceNetwork, listener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tracker is held by the application object, reached through the attached activity.
        Tracker t = ((App) getActivity().getApplication()).getTracker();
        t.setScreenName("Bus Timetable");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
