/*
 * Shows a swipe-refreshable, searchable list of timetable items and routes taps on them, while
 * subclasses only supply getTimetable, which decides which timetable is loaded. The view is
 * inflated first, then the adapter is built and a first non-forced load runs, and a pull to
 * refresh repeats the load with forceNetwork set. While the fragment is started, a connectivity
 * broadcast keeps the adapter's connected flag current. Taps go to an optional Listener, or else
 * start a PDF download or open a details screen. Favorites are toggled through CommonStorage, and
 * an action mode switches the adapter into edit mode.
 */
package com.veldaro.zet.timetable.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;
import com.veldaro.zet.pdf.PdfActivity;
import com.veldaro.zet.timetable.activities.TimetableDetails;
import com.veldaro.zet.timetable.adapters.TimetableAdapter;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.utils.CommonStorage;
import com.veldaro.zet.utils.ErrorHelper;

import java.io.File;

public abstract class TimetableListFragment extends Fragment implements AdapterView.OnItemClickListener,
        TimetableAdapter.TimetableAdapterAction, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Registered only between onStart and onStop, so connectivity changes reach the adapter only
     * while the fragment is started.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivity();
        }
    };
    /**
     * Last timetable delivered by a successful load, also handed to the adapter as its data.
     */
    private Timetable mTimetable;
    private TimetableAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefresh;

    private boolean mPickerMode;
    /**
     * When non-null, every tapped item is passed to it and no download or details screen is
     * opened.
     */
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setPickerMode(boolean pickerMode) {
        mPickerMode = pickerMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_timetable_list, container, false);

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.timetable_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.refresh_1, R.color.refresh_2, R.color.refresh_3, R.color.refresh_4);

        mListView = (ListView) view.findViewById(R.id.timetable_list);
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the search and favorites items appear.
        setHasOptionsMenu(true);

        // The adapter is created here rather than in onCreateView, when mListView already exists;
        // onStart, which runs later in the lifecycle, relies on mAdapter being set when it calls
        // updateConnectivity.
        mAdapter = new TimetableAdapter(getActivity());
        mAdapter.setListener(this);
        // A picker's rows only hand back the tapped item, so they get no options button.
        mAdapter.showOptions(!mPickerMode);
        mListView.setAdapter(mAdapter);

        // The first load passes false so the provider may serve cached data; only a pull to
        // refresh forces the network.
        refreshData(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is paired with the unregister in onStop, because a receiver left registered
        // after the activity stops would leak it.
        getActivity().registerReceiver(mConnectivityReceiver, filter);

        // Reads the current state directly instead of waiting for the next broadcast.
        updateConnectivity();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mConnectivityReceiver);

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.timetable, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_timetable_search);
        // The lookup returns null if the inflated menu lacks the search item, and in that case no
        // filter is wired up.
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // A submit is consumed without extra work, because filtering already happens
                    // on every text change.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke queries the adapter's filter again, so the list narrows as
                    // the user types.
                    mAdapter.getFilter().query(newText);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The favorites item opens the edit action mode, and the cast requires the host
            // activity to be an ActionBarActivity.
            case R.id.menu_timetable_favorites:
                ((ActionBarActivity) getActivity()).startSupportActionMode(mEditCallback);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onRefresh() {
        // A pull to refresh always forces a network fetch.
        refreshData(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final Item item = mAdapter.getItem(position);
        // Picker use comes first: a set Listener gets every tapped item, whatever its URL.
        if (mListener != null) {
            mListener.onItemSelected(item);
        } else if (item.getUrl().endsWith("pdf")) {
            // URLs ending in "pdf", such as one ending in ".pdf", are downloaded first behind a
            // progress dialog and then opened in PdfActivity, with the local file path as data.
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.downloading));
            dialog.show();

            final TimetableDataProvider dataProvider = TimetableDataProvider.getInstance(getActivity());
            dataProvider.downloadFile(item, new TimetableDataProvider.Listener<File>() {
                @Override
                public void onSuccess(File data) {
                    // The download can finish after the fragment is detached, when getActivity
                    // would be null, so all UI work is skipped in that case.
                    if (isAdded()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // A null file is treated as an error and shows the generic message, since
                        // ErrorHelper receives null rather than a String.
                        if (data == null) {
                            ErrorHelper.handleErrorWithToast(null, getActivity());
                        } else {
                            Intent intent = new Intent(getActivity(), PdfActivity.class);
                            intent.setData(Uri.parse(data.getPath()));
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onError(Object error) {
                    if (isAdded()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        ErrorHelper.handleErrorWithToast(error, getActivity());
                    }
                }
            });
        } else {
            // Any other URL is handed to TimetableDetails as the intent data.
            startActivity(getDetailsIntent(item));
        }
    }

    @Override
    public boolean onFavoriteToggleRequest(View listItemView, int position, long id) {
        Item item = mAdapter.getItem(position);
        // Returns the new favorite state so the adapter can show it on the tapped row.
        return toggleFavorite(item);
    }

    @Override
    public void onOptionsRequest(View view, int position, long id) {
        final Item item = mAdapter.getItem(position);
        // Anchored to the tapped view so the popup appears next to that row.
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.inflate(R.menu.popup_li_timetable);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;

                switch (menuItem.getItemId()) {
                    case R.id.menu_popup_li_timetable_favorite:
                        toggleFavorite(item);
                        break;
                    case R.id.menu_popup_li_timetable_launcher:
                        addToLauncher(item);
                        break;
                    default:
                        // Unknown items return false so that other handlers may process them.
                        handled = false;
                        break;

                }

                return handled;
            }
        });
        menu.show();
    }

    /**
     * Asks the launcher for a home screen shortcut that opens the item as a row tap does.
     */
    private void addToLauncher(Item item) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getDetailsIntent(item));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.getTitle());
        getActivity().sendBroadcast(intent);
    }

    private Intent getDetailsIntent(Item item) {
        Intent intent = new Intent(getActivity(), TimetableDetails.class);
        intent.setData(Uri.parse(item.getUrl()));
        return intent;
    }

    protected void refreshData(boolean forceNetwork) {
        // A swipe gesture has already turned the indicator on, but a load started in code, such as
        // the first one, has to switch it on here.
        if (!mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(true);
        }

        getTimetable(new TimetableDataProvider.Listener<Timetable>() {
            @Override
            public void onSuccess(Timetable data) {
                mSwipeRefresh.setRefreshing(false);

                // The adapter gets the whole new timetable. On error the previous data stays in
                // the adapter and a toast is shown.
                mTimetable = data;
                mAdapter.setData(mTimetable);
            }

            @Override
            public void onError(Object error) {
                mSwipeRefresh.setRefreshing(false);

                ErrorHelper.handleErrorWithToast(error, getActivity());
            }
        }, forceNetwork);
    }

    private void updateConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts as connected only when there is an active network that reports itself connected,
        // so no active network means offline.
        boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        mAdapter.setConnected(connected);
    }

    /**
     * Subclasses start their load here and must report to the listener, which stops the refresh
     * indicator on both outcomes.
     */
    public abstract void getTimetable(TimetableDataProvider.Listener<Timetable> listener, boolean forceNetwork);

    private boolean toggleFavorite(Item item) {
        // CommonStorage flips the stored state for this URL and returns the new value, where true
        // means the URL was just added.
        boolean favorite = CommonStorage.toggleTimetableFavorite(getActivity(), item.getUrl());
        if (favorite) {
            // Only additions are reported to the analytics tracker, with the item title as the
            // event label.
            Tracker tracker = ((App) getActivity().getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder("timetable", "favorite")
                    .setLabel(item.getTitle())
                    .build());
        }
        // The adapter is told to redraw, so the rows show the new favorite state.
        mAdapter.notifyDataSetChanged();

        return favorite;
    }

    /**
     * Lets code outside the fragment ask the adapter to redraw.
     */
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Started from the favorites menu item, and the adapter stays in edit mode from the first
     * prepare until the mode is destroyed.
     */
    private ActionMode.Callback mEditCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.am_timetable, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mAdapter.setEditMode(true);
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setEditMode(false);
        }


    };

    /**
     * Callback for hosts that want tapped items handed back instead of opened.
     */
    public interface Listener {
        void onItemSelected(Item item);
    }
}
