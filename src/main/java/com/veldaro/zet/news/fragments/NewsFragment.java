/*
 * Shows the news list in a pull-to-refresh list and opens the details screen for a tapped row. The
 * adapter is made in onCreate and the refresh view in onCreateView, and onActivityCreated binds
 * the adapter and starts the first load, so loadData can rely on both existing. Every load goes
 * through the shared NewsDataManager: the first load passes false for forceNetwork and a swipe
 * passes true, which also sends an analytics event. Results and errors come back in callbacks that
 * touch the views only while the fragment is still added.
 */
package com.veldaro.zet.news.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;
import com.veldaro.zet.news.activities.NewsDetails;
import com.veldaro.zet.news.adapters.NewsAdapter;
import com.veldaro.zet.news.data.Item;
import com.veldaro.zet.news.data.NewsDataManager;
import com.veldaro.zet.utils.ErrorHelper;

import java.util.List;

public class NewsFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "NewsFragment";

    private SwipeRefreshLayout mSwipeRefresh;
    private NewsAdapter mAdapter;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance; onActivityCreated attaches it to the list.
        mAdapter = new NewsAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);
        mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.news_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.refresh_1, R.color.refresh_2,
                R.color.refresh_3, R.color.refresh_4);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(mAdapter);

        // The first load does not force the network; only onRefresh passes true.
        loadData(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        Tracker t = ((App) getActivity().getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("News");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle b = new Bundle();
        // The tapped row position goes to NewsDetails unchanged, because this list shows every
        // item.
        b.putInt(NewsDetails.EXTRA_POSITION, position);
        Intent intent = new Intent(getActivity(), NewsDetails.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    private void loadData(boolean forceNetwork) {
        // A swipe has already turned the spinner on, so in practice it is switched on here only
        // for the first load.
        if ( ! mSwipeRefresh.isRefreshing()) mSwipeRefresh.setRefreshing(true);
        NewsDataManager.getInstance(getActivity()).getItems(new NewsDataManager.Listener<List<Item>>() {
            @Override
            public void onSuccess(List<Item> data) {
                // The callback can arrive after the fragment has been detached, and then neither
                // the views nor getActivity() may be used.
                if (isAdded()) {
                    mSwipeRefresh.setRefreshing(false);
                    mAdapter.setData(data);
                }
            }

            @Override
            public void onError(Object error) {
                if (isAdded()) {
                    mSwipeRefresh.setRefreshing(false);
                    ErrorHelper.handleErrorWithToast(error, getActivity());
                }
            }
        }, forceNetwork);
        // Only user-forced refreshes are counted as a news request event.
        if (forceNetwork) {
            // Get tracker.
            Tracker t = ((App) getActivity().getApplication()).getTracker();
            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder("news", "request")
                    .setLabel("rss").build());
        }
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

}
