/*
 * Shows a card that briefly lists the news items flagged as new, then slides it out and removes
 * itself. onAttach keeps the host activity as the Listener when it implements it, onCreateView
 * hides the card, and onActivityCreated adds a footer row and asks NewsDataManager for the items
 * without forcing the network. On success the full list is kept in mItems, the new items fill the
 * adapter, the card slides in and dismiss is scheduled; empty data or an error dismisses at once.
 * A tap at or past position min(2, count) asks the listener to show all news, an earlier tap opens
 * that item, and every tap dismisses the card.
 */
package com.veldaro.zet.news.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.zet.R;
import com.veldaro.zet.news.activities.NewsDetails;
import com.veldaro.zet.news.adapters.NewsNewAdapter;
import com.veldaro.zet.news.data.Item;
import com.veldaro.zet.news.data.NewsDataManager;

import java.util.ArrayList;
import java.util.List;

public class NewsNewItemsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private CardView mCardView;

    private ListView mListView;
    private NewsNewAdapter mAdapter;
    private List<Item> mItems;

    private Listener mListener;
    /**
     * Bound to the looper of the thread that builds the fragment; it runs the delayed dismiss.
     */
    private Handler mHandler = new Handler();

    public static NewsNewItemsFragment newInstance() {
        return new NewsNewItemsFragment();
    }

    public NewsNewItemsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional; without it a show-all tap only dismisses the card.
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        }
    }

    @Override
    public void onDestroy() {
        mListener = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_new_items, container, false);

        mCardView = (CardView) v.findViewById(R.id.news_new_items_card);
        // Kept invisible until data arrives, so an empty or failed load never shows the card.
        mCardView.setVisibility(View.INVISIBLE);
        mListView = (ListView) v.findViewById(R.id.news_new_items_list);
        mListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Final so the success callback can set its text. It is added before setAdapter, which
        // older platform versions require for footer views.
        final View footerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.list_item_new_news_all, mListView, false);
        mListView.addFooterView(footerView);
        mAdapter = new NewsNewAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        NewsDataManager.getInstance(getActivity()).getItems(new NewsDataManager.Listener<List<Item>>() {
            @Override
            public void onSuccess(List<Item> data) {
                if (isAdded()) {
                    if (data != null && !data.isEmpty()) {
                        // The full list is kept because NewsDetails positions count items in it.
                        mItems = data;
                        List<Item> onlyNewItems = new ArrayList<Item>();
                        for (Item item : data) {
                            if (item.isNew()) onlyNewItems.add(item);
                        }

                        mAdapter.setData(onlyNewItems);
                        mCardView.setVisibility(View.VISIBLE);
                        mCardView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.newnews_slidein));

                        // With 5 new items the footer reads "+3" followed by the show-all text;
                        // with 2 or fewer it keeps the text from its layout.
                        int more = onlyNewItems.size() - 2;
                        if (more > 0 && footerView instanceof TextView) {
                            ((TextView) footerView).setText("+" + more + "   " + getString(R.string.show_all));
                        }

                        // The delay is 3000 ms per item, for at most two: 1 new item gives 3000 ms
                        // and 3 or more give 6000 ms. With data but no new items it is 0, so the
                        // card is dismissed right away.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, Math.min(2, onlyNewItems.size()) * 3000);
                    }
                    else dismiss();
                }
            }

            @Override
            public void onError(Object error) {
                // dismiss checks isAdded itself, so no guard is needed here.
                dismiss();
            }
        }, false);
    }

    /**
     * Does nothing once the fragment is no longer added. The check is repeated when the animation
     * ends, because the fragment can be removed while the card slides out.
     */
    public void dismiss() {
        if (isAdded()) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.newnews_slideout);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isAdded()) {
                        getFragmentManager().beginTransaction()
                                .remove(NewsNewItemsFragment.this).commit();
                    }
                }
            });
            mCardView.startAnimation(anim);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The footer sits right after the adapter rows: with one new item it is at position 1,
        // which equals min(2, 1) and so takes the show-all branch.
        if (position >= Math.min(2, mAdapter.getCount())) {
            if (mListener != null) {
                mListener.onShowAllNewsRequest();
            }
            dismiss();
        }
        else {
            // indexOf finds the tapped adapter item in the full list by equals.
            Bundle b = new Bundle();
            // The details pager counts positions in the whole list, not in the new items.
            b.putInt(NewsDetails.EXTRA_POSITION, mItems.indexOf(mAdapter.getItem(position)));
            Intent intent = new Intent(getActivity(), NewsDetails.class);
            intent.putExtras(b);
            startActivity(intent);
            dismiss();
        }
    }

    /**
     * Implemented by the host activity to learn that the user asked to see all news.
     */
    public interface Listener {
        void onShowAllNewsRequest();
    }

}
