/*
 * Builds the favourites page by loading the tram timetable and then the bus timetable, keeping
 * only items whose URLs are among the stored favourite URLs. The bus request starts from inside
 * the tram callback and carries the tram result or null, so the base list's listener is called
 * exactly once with the combined result. An error reaches that listener only when both loads fail.
 * A preferences listener registered in onStart and removed in onStop reloads the list when
 * favourites change while the page is started.
 */
package com.veldaro.zet.timetable.fragments;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.timetable.data.Category;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.utils.CommonStorage;

import java.util.Set;

/**
 * Favorites page; it lists the favourite tram and bus timetables under their categories and
 * reloads whenever stored favorites change.
 */
public class TimetableFavoritesListFragment extends TimetableListFragment {

    public static TimetableFavoritesListFragment newInstance() {
        return new TimetableFavoritesListFragment();
    }

    @Override
    public void getTimetable(final TimetableDataProvider.Listener<Timetable> listener, final boolean forceNetwork) {
        final Context context = getActivity();
        final TimetableDataProvider provider = TimetableDataProvider.getInstance(context);
        // Favourites may be tram and bus timetables, so both are loaded; a tram failure still
        // lists the bus favourites.
        provider.getTimetable(Timetable.Type.TRAM, forceNetwork, new TimetableDataProvider.Listener<Timetable>() {
            @Override
            public void onSuccess(Timetable tram) {
                loadBus(tram);
            }

            @Override
            public void onError(Object error) {
                loadBus(null);
            }

            private void loadBus(final Timetable tram) {
                provider.getTimetable(Timetable.Type.BUS, forceNetwork, new TimetableDataProvider.Listener<Timetable>() {
                    @Override
                    public void onSuccess(Timetable bus) {
                        // tram is null here after a tram error; getFavorites skips null
                        // timetables, so only the bus favourites are listed.
                        listener.onSuccess(getFavorites(context, tram, bus));
                    }

                    @Override
                    public void onError(Object error) {
                        // With no tram result either there is nothing to list, so the bus error is
                        // passed on and the tram error is dropped.
                        if (tram == null) {
                            listener.onError(error);
                        } else {
                            listener.onSuccess(getFavorites(context, tram));
                        }
                    }
                });
            }
        });
    }

    /**
     * The favourite items of the timetables, each category that holds some under its own name.
     */
    private static Timetable getFavorites(Context context, Timetable... timetables) {
        Set<String> favorites = CommonStorage.getFavoriteTimetableUrls(context);
        // The source timetables are left untouched: new categories are created and matching items
        // are copied into them.
        Timetable result = new Timetable();
        for (Timetable timetable : timetables) {
            if (timetable == null) continue;
            for (Category category : timetable.getCategories()) {
                // Categories with the same name in the tram and bus timetables stay separate
                // entries in the result.
                Category favoriteCategory = new Category(category.getName());
                for (Item item : category.getItems()) {
                    if (favorites.contains(item.getUrl())) {
                        // The copy is tied to the new category's id, and only the title, URL and
                        // PDF URL are carried over from the source item.
                        Item favorite = new Item(favoriteCategory.getId(), item.getTitle(), item.getUrl());
                        favorite.setPdfUrl(item.getPdfUrl());
                        favoriteCategory.addItem(favorite);
                    }
                }
                // Categories with no favourites are dropped, so when nothing is a favourite the
                // result has no categories and the list is empty.
                if (!favoriteCategory.getItems().isEmpty()) {
                    result.addCategory(favoriteCategory);
                }
            }
        }
        return result;
    }

    /**
     * Kept in a field so that the same instance is both registered and unregistered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mTimetableFavoritesChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any change to the favorites preferences reloads the list, whatever the key.
            refreshData(false);
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so favourite changes trigger reloads only while
        // this page is started.
        CommonStorage.registerOnTimetableFavoritesChangeListener(getActivity(), mTimetableFavoritesChangedListener);

        Tracker t = ((App) getActivity().getApplication()).getTracker();
        t.setScreenName("Favorites Timetable");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        // Passes the same instance that onStart registered, so that exact registration is removed.
        CommonStorage.unregisterOnTimetableFavoritesChangeListener(getActivity(), mTimetableFavoritesChangedListener);
        super.onStop();
    }
}
