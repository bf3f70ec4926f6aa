/*
 * Pages through the cached feed list with one NewsDetailsFragment per position, opening at the
 * position given in the arguments and keeping the current page across recreation. The action bar
 * subtitle shows the page number against the total, a banner ad stays hidden until it loads, and
 * each start sends an analytics screen view. Nothing is loaded when the fragment has no arguments.
 */
package com.veldaro.zet.news.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;
import com.veldaro.zet.news.data.Item;
import com.veldaro.zet.news.data.NewsDataManager;
import com.veldaro.zet.utils.ErrorHelper;
import com.veldaro.zet.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailsPagerFragment extends Fragment {

	public static final String EXTRA_POSITION = "extra_position";

	private static final String STATE_POSITION = "state_position";

	private PagerAdapter mAdapter;
	private List<Item> mItems;
	private ViewPager mViewPager;
	/**
	 * -1 means no position chosen yet; saved state or arguments fill it, and page changes follow.
	 */
	private int mPosition = -1;
	private AdView mAdView;

	public static NewsDetailsPagerFragment newInstance(Bundle args) {
		NewsDetailsPagerFragment fragment = new NewsDetailsPagerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_details_pager, container, false);

		mViewPager = (ViewPager) view.findViewById(R.id.news_details_pager_viewpager);
		mViewPager.setOnPageChangeListener(mPageListener);

		mAdView = (AdView) view.findViewById(R.id.news_details_pager_ad);
		// Hidden until onAdLoaded, so a failed ad takes no space.
		mAdView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					mAdView.setVisibility(View.VISIBLE);
				}
			});
			mAdView.loadAd(Utils.getAdRequest());

			mAdapter = new PagerAdapter(getChildFragmentManager());
			mViewPager.setAdapter(mAdapter);
			// A restored position wins over the one in the arguments.
			if (savedInstanceState != null) {
				mPosition = savedInstanceState.getInt(STATE_POSITION, -1);
			}

			NewsDataManager newsDataManager = NewsDataManager.getInstance(getActivity());
			// Uses the in-memory list when there is one instead of downloading again.
			newsDataManager.getItems(new NewsDataManager.Listener<List<Item>>() {
				@Override
				public void onSuccess(List<Item> data) {
					mItems = data;
					if (mItems != null) {
						mAdapter.setData(mItems);

						if (mPosition == -1) {
							mPosition = args.getInt(EXTRA_POSITION, 0);
							// Out-of-range positions fall back to the first page: with 5 items, 7
							// becomes 0.
							if (mPosition < 0 || mPosition >= mItems.size()) {
								mPosition = 0;
							}
						}
						mViewPager.setCurrentItem(mPosition);

						updateSubtitle();
					}
				}

				@Override
				public void onError(Object error) {
					ErrorHelper.handleErrorWithToast(error, getActivity());
				}
			}, false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Tracker t = ((App) getActivity().getApplication()).getTracker();
		t.setScreenName("News Details");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onDestroyView() {
		// The ad view is destroyed before the base class tears the view down.
		mAdView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so that the page the user was on, not the initial argument, is restored.
		outState.putInt(STATE_POSITION, mPosition);
	}

	private ViewPager.SimpleOnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Keeps mPosition in step with swipes so saved state reflects the visible page.
			mPosition = position;
			updateSubtitle();
		}
	};

	private void updateSubtitle() {
		if (getActivity() instanceof ActionBarActivity) {
			ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
			if (ab != null) {
				// Numbers are one-based: current index 2 with 5 pages shows 3 / 5.
				ab.setSubtitle((mViewPager.getCurrentItem() + 1) + " / " + mAdapter.getCount());
			}
		}
	}

	private class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * Shadows the outer field; it starts empty so getCount is 0 before data arrives.
		 */
		private List<Item> mItems = new ArrayList<Item>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setData(List<Item> items) {
			// Takes the given list by reference; a null list leaves it empty, and
			// notifyDataSetChanged makes the pager re-read the count.
			mItems.clear();
			if (items != null) {
				mItems = items;
			}
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putSerializable(EXTRA_POSITION, position);
			return NewsDetailsFragment.newInstance(args);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}
	}
}
