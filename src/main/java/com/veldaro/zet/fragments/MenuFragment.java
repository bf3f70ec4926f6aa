/*
 * Builds the side menu: fixed entries that report a NavigationItem to the host activity, plus a
 * section of timetable shortcut rows built from the favorite timetables. The host becomes the
 * listener in onAttach only if it implements MenuActionListener; otherwise taps do nothing.
 * onCreateView keeps the shortcut views, and onStart fills them, registers two preference
 * listeners and requests each timetable type, and every successful load runs inflateFavorites
 * again. onStop removes both listeners. inflateFavorites always clears and hides the section
 * first, so it can run any number of times.
 */
package com.veldaro.zet.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.zet.R;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.utils.CommonStorage;
import com.veldaro.zet.utils.Prefs;

public class MenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until an attached activity implements MenuActionListener; every click path checks it
     * before calling.
     */
    private MenuActionListener mNavigationListener;

    private LinearLayout mShortcutsContainer;
    private TextView mShortcutsLabel;

    /**
     * Menu destinations, each carrying the string resource used as its title.
     */
    public enum NavigationItem {
        MAP(R.string.map),
        TRAM_TIMETABLE(R.string.tram),
        BUS_TIMETABLE(R.string.bus),
        FAVORITES_TIMETABLE(R.string.favorites),
        NEWS(R.string.news),
        STREAM(R.string.stream),
        SETTINGS(R.string.settings),
        SHORTCUTS(R.string.shortcuts);

        private final int resTitleId;

        private NavigationItem(int resTitleId) {
            this.resTitleId = resTitleId;
        }

        public int getResTitleId() {
            return resTitleId;
        }
    }

    /**
     * Implemented by the host activity: onNavigation gets the fixed entries, onTimetableShortcut
     * gets the Item behind a tapped shortcut row.
     */
    public interface MenuActionListener {
        public void onNavigation(NavigationItem item);

        public void onTimetableShortcut(Item item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves the field null, so the menu stays
        // inert instead of failing a cast.
        if (activity instanceof MenuActionListener) {
            mNavigationListener = (MenuActionListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
        // All fixed entries share this fragment as their listener, and onClick tells them apart by
        // view id.
        v.findViewById(R.id.menu_map).setOnClickListener(this);
        v.findViewById(R.id.menu_tram_timetable).setOnClickListener(this);
        v.findViewById(R.id.menu_bus_timetable).setOnClickListener(this);
        v.findViewById(R.id.menu_favorites_timetable).setOnClickListener(this);
        v.findViewById(R.id.menu_news).setOnClickListener(this);
        v.findViewById(R.id.menu_stream).setOnClickListener(this);
        v.findViewById(R.id.menu_settings).setOnClickListener(this);

        // The shortcut label and container are kept because inflateFavorites rebuilds them on every
        // refresh.
        mShortcutsLabel = (TextView) v.findViewById(R.id.menu_timetable_shortcuts_label);
        mShortcutsContainer = (LinearLayout) v.findViewById(R.id.menu_timetable_shortcuts_container);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the rows first from data already available, before any listener or load can
        // trigger a rebuild.
        inflateFavorites();
        // Rebuilds when favorites change while the menu is visible; paired with the unregister in
        // onStop.
        CommonStorage.registerOnTimetableFavoritesChangeListener(getActivity(), mTimetableFavoritesChangedListener);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Rebuilds on any change to the default preferences, such as turning shortcuts on or off.
        sp.registerOnSharedPreferenceChangeListener(mTimetableShortcutsChanged);
        // The timetables load asynchronously, so the rows are rebuilt once each has arrived.
        if (Prefs.areShortcutsEnabled(getActivity())) {
            for (Timetable.Type type : Timetable.Type.values()) {
                // inflateFavorites runs once per successful load, and each run replaces the rows
                // built by the one before.
                TimetableDataProvider.getInstance(getActivity()).getTimetable(type, false, mTimetableLoadedListener);
            }
        }
    }

    @Override
    public void onStop() {
        // Removes the listeners in the reverse order of onStart, so neither calls inflateFavorites
        // after the fragment stops.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(mTimetableShortcutsChanged);
        CommonStorage.unregisterOnTimetableFavoritesChangeListener(getActivity(), mTimetableFavoritesChangedListener);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (mNavigationListener != null) {
            // Only the ids wired in onCreateView are matched; any other id falls through without a
            // call.
            switch (v.getId()) {
                case R.id.menu_map:
                    mNavigationListener.onNavigation(NavigationItem.MAP);
                    break;
                case R.id.menu_tram_timetable:
                    mNavigationListener.onNavigation(NavigationItem.TRAM_TIMETABLE);
                    break;
                case R.id.menu_bus_timetable:
                    mNavigationListener.onNavigation(NavigationItem.BUS_TIMETABLE);
                    break;
                case R.id.menu_favorites_timetable:
                    mNavigationListener.onNavigation(NavigationItem.FAVORITES_TIMETABLE);
                    break;
                case R.id.menu_news:
                    mNavigationListener.onNavigation(NavigationItem.NEWS);
                    break;
                case R.id.menu_stream:
                    mNavigationListener.onNavigation(NavigationItem.STREAM);
                    break;
                case R.id.menu_settings:
                    mNavigationListener.onNavigation(NavigationItem.SETTINGS);
                    break;
            }
        }
    }

    /**
     * Reacts to any reported favorites change, whatever the key, by rebuilding all rows.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mTimetableFavoritesChangedListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key) {

                    inflateFavorites();

                }
            };
    /**
     * Kept as a field because SharedPreferences holds registered listeners only weakly, and
     * because the same instance must be passed to unregister in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mTimetableShortcutsChanged =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            inflateFavorites();
        }
    };
    private TimetableDataProvider.Listener<Timetable> mTimetableLoadedListener =
            new TimetableDataProvider.Listener<Timetable>() {
        @Override
        public void onSuccess(Timetable data) {
            // A load can finish after the fragment is detached, when getActivity would be null, so
            // the rebuild is skipped then.
            if (isAdded()) {
                inflateFavorites();
            }
        }

        // A failed load leaves the current rows as they are.
        @Override
        public void onError(Object data) {
        }
    };
    private View.OnClickListener mTimetableShortcutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Item set on this row in inflateFavorites.
            Item item = (Item) v.getTag();
            if (mNavigationListener != null) {
                mNavigationListener.onTimetableShortcut(item);
            }
        }
    };

    /**
     * Rebuilds the shortcut section from scratch. For example, with shortcuts enabled and two
     * favorites, it adds two rows and shows the label and container; with no favorites, or with
     * shortcuts off, both stay hidden.
     */
    private void inflateFavorites() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // One params object is reused for every row: full width, and height of its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        mShortcutsLabel.setVisibility(View.GONE);
        mShortcutsContainer.setVisibility(View.GONE);
        // Clearing first keeps repeated calls from stacking duplicate rows.
        mShortcutsContainer.removeAllViews();

        if (Prefs.areShortcutsEnabled(getActivity())) {
            for (Item item : TimetableDataProvider.getInstance(getActivity()).getFavoriteTimetables()) {
                // Inflated with the container as parent so layout attributes resolve, but not
                // attached, since addView below attaches it.
                TextView row = (TextView) inflater.inflate(R.layout.list_item_shortcut, mShortcutsContainer, false);
                row.setText(item.getTitle());
                // The tag lets the single shared click listener know which timetable the row
                // opens.
                row.setTag(item);
                row.setOnClickListener(mTimetableShortcutClickListener);
                mShortcutsContainer.addView(row, params);
            }
            // Shows the section only if at least one favorite produced a row.
            if (mShortcutsContainer.getChildCount() > 0) {
                mShortcutsLabel.setVisibility(View.VISIBLE);
                mShortcutsContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
