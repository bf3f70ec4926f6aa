/*
 * Shows one feed article chosen by list position: once the activity exists, it asks
 * NewsDataManager for the item with its page content, then fills a title, a formatted date and a
 * WebView built from a raw HTML template. The options menu, with share and open-in-browser
 * actions, is enabled only after the item arrives and only when it has a link, so the menu
 * callbacks can rely on mItem. The template is read once and kept in a static field for all
 * instances.
 */
package com.veldaro.zet.news.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;
import com.veldaro.zet.news.data.Item;
import com.veldaro.zet.news.data.NewsDataManager;
import com.veldaro.zet.utils.ErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewsDetailsFragment extends Fragment implements ShareActionProvider.OnShareTargetSelectedListener {

	public static final String EXTRA_POSITION = "extra_position";

	private static String sHtml;

	private TextView mTitleView;
	private TextView mDateView;
	private WebView mWebView;

	private Item mItem;

	public static NewsDetailsFragment newInstance(int position) {
		Bundle args = new Bundle();
		// The position is boxed into an Integer, which getInt reads back.
		args.putSerializable(EXTRA_POSITION, position);
		NewsDetailsFragment fragment = new NewsDetailsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static NewsDetailsFragment newInstance(Bundle args) {
		NewsDetailsFragment fragment = new NewsDetailsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_details, container, false);

		mTitleView = (TextView) view.findViewById(R.id.article_title);
		mDateView = (TextView) view.findViewById(R.id.article_time);
		mWebView = (WebView) view.findViewById(R.id.article_webview);
		// Makes the WebView zoom out so the page first shows at full width.
		mWebView.getSettings().setLoadWithOverviewMode(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// -1 marks a missing position, and then nothing is loaded.
			int position = args.getInt(EXTRA_POSITION, -1);
			if (position >= 0) {
				NewsDataManager newsDataManager = NewsDataManager.getInstance(getActivity());
				newsDataManager.getItem(position, new NewsDataManager.Listener<Item>() {
					@Override
					public void onSuccess(Item data) {
						// The article can arrive after the user has left the screen.
						if (!isAdded()) {
							return;
						}
						mItem = data;
						mTitleView.setText(mItem.getTitle());
						// Shows year, date and time in the device's locale format.
						mDateView.setText(DateUtils.formatDateTime(getActivity(),
								mItem.getPubDate().getTime(), DateUtils.FORMAT_SHOW_YEAR |
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
						// %BODY% in the template is replaced with the article HTML; a page without
						// content leaves the body empty.
						String html = getHtml(getActivity()).replace("%BODY%",
								mItem.getContent() != null ? mItem.getContent() : "");
						// The base URL lets relative links and images in the article resolve
						// against the site address.
						mWebView.loadDataWithBaseURL(getString(R.string.url_zet), html, "text/html", "UTF-8", null);
						// Requesting the menu only now means onCreateOptionsMenu sees a loaded
						// item.
						setHasOptionsMenu(!TextUtils.isEmpty(mItem.getLink()));
					}

					@Override
					public void onError(Object error) {
						if (isAdded()) {
							ErrorHelper.handleErrorWithToast(error, getActivity());
						}
					}
				});
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.news_details, menu);

		MenuItem shareItem = menu.findItem(R.id.menu_article_details_share);
		ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		// getShareIntent returns null when no item is set.
		shareActionProvider.setShareIntent(getShareIntent());
		shareActionProvider.setOnShareTargetSelectedListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.menu_article_details_open:
				// The menu is shown only for a non-empty link, so the parse has a URL to work
				// with.
				Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getLink()));
				startActivity(open);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
		// Only records a share event with the analytics tracker; the share itself is left to the
		// provider.
		Tracker t = ((App) getActivity().getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory("news")
				.setAction("share")
				.build());

		return false;
	}

	private Intent getShareIntent() {
		Intent sendIntent = null;
		if (mItem != null) {
			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
			builder.setType("text/plain");
			builder.setSubject(mItem.getTitle());
			builder.setText(mItem.getTitle() + "\n" + mItem.getLink());
			sendIntent = builder.getIntent();
		}
		return sendIntent;
	}

	/**
	 * Synchronized so that concurrent first calls read the resource once; the result, or an empty
	 * string after a read error, is cached and never reloaded.
	 */
	synchronized static private String getHtml(Context context) {
		if (sHtml == null) {
			InputStream is = context.getResources().openRawResource(R.raw.article);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[4096];
	        int n;
			try {
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				while ((n = is.read(buffer)) != -1) {
					baos.write(buffer, 0, n);
				}
				// Decoded with the platform default charset.
				sHtml = baos.toString();
			} catch (IOException e) {
				// An empty template has no %BODY% marker, so the article shows a blank page.
				sHtml = "";
			} finally {
				try {
					baos.close();
				} catch (IOException ignored) {
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return sHtml;
	}
}
