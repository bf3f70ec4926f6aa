/*
 * Shows one timetable's details page in a WebView, loaded by the URL passed in the arguments, and
 * offers PDF download, sharing and a favourite toggle from the options menu. newInstance stores
 * the URL; onActivityCreated asks the data provider for the Item, and only when a non-null Item
 * arrives does it render the HTML and turn on the options menu, so the menu callbacks can rely on
 * mItem. Links clicked in the page are handed back to the data provider instead of loading
 * directly, and the back key steps back through the WebView history by way of a Handler. Analytics
 * events are sent when the timetable is favourited or shared.
 */
package com.veldaro.zet.timetable.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;
import com.veldaro.zet.pdf.PdfActivity;
import com.veldaro.zet.pdf.PdfFragment;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.utils.CommonStorage;
import com.veldaro.zet.utils.ErrorHelper;

import java.io.File;

public class TimetableDetailsFragment extends Fragment
        implements ShareActionProvider.OnShareTargetSelectedListener {

    /**
     * Argument key under which newInstance stores the timetable URL that onActivityCreated reads
     * back.
     */
    private final static String EXTRA_TIMETABLE_URL = "extra_timetable_url";

    private ShareActionProvider mShareActionProvider;
    private MenuItem mMenuItemFavorite;

    private PdfFragment mFragment;
    private Item mItem;

    private ProgressDialog mProgressDialog;
    private WebView mWebView;

    public static TimetableDetailsFragment newInstance(String timetableUrl) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TIMETABLE_URL, timetableUrl);

        TimetableDetailsFragment f = new TimetableDetailsFragment();
        f.setArguments(args);

        return f;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timetable_details, container, false);

        mWebView = (WebView) v.findViewById(R.id.timetable_details_webview);
        mWebView.setWebViewClient(new ZetWebViewClient());
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;

                // Back is consumed only when the WebView has history; otherwise false is returned
                // so the activity handles back as usual. The step back itself is posted to
                // mHandler rather than done here.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mHandler.sendEmptyMessage(0);
                    handled = true;
                }

                return handled;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments or an empty URL nothing is requested and the options menu is never
        // turned on, so the WebView stays blank.
        if (args != null) {
            final String url = args.getString(EXTRA_TIMETABLE_URL);
            if (!TextUtils.isEmpty(url)) {
                // Load the timetable by using the url.
                TimetableDataProvider.getInstance(getActivity()).
                        getTimetableDetailsByUrl(url,
                                new TimetableDataProvider.Listener<Item>() {
                                    @Override
                                    public void onSuccess(Item data) {
                                        // The fragment could have been removed by now.
                                        if (isAdded()) {
                                            mItem = data;
                                            if (mItem != null) {
                                                // The favourite flag comes from the stored favourite
                                                // URLs rather than from the loaded data, and it is
                                                // set before setHasOptionsMenu so that
                                                // updateMenuItemFavorite sees it when the menu is
                                                // built.
                                                mItem.setFavorite(CommonStorage.getFavoriteTimetableUrls(
                                                        getActivity()).contains(mItem.getUrl()));
                                                showItem();
                                                // The menu is turned on only now because
                                                // onCreateOptionsMenu reads mItem directly for its
                                                // PDF URL and, through setShareIntent, its URL.
                                                setHasOptionsMenu(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Object error) {
                                        // The fragment could have been removed by now.
                                        if (isAdded()) {
                                            ErrorHelper.handleErrorWithToast(error, getActivity());
                                        }
                                    }
                                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.timetable_details, menu);

        MenuItem menuItemPdf = menu.findItem(R.id.menu_timetable_details_pdf);
        // The PDF action appears only when the item has a PDF URL; a null or empty one hides it.
        menuItemPdf.setVisible(!TextUtils.isEmpty(mItem.getPdfUrl()));

        MenuItem menuItemShare = menu.findItem(R.id.menu_timetable_details_share);
        // The provider is stored before setShareIntent, which does nothing while
        // mShareActionProvider is null.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItemShare);
        mShareActionProvider.setOnShareTargetSelectedListener(this);
        setShareIntent();

        mMenuItemFavorite = menu.findItem(R.id.menu_timetable_details_favorite);
        updateMenuItemFavorite();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_timetable_details_pdf:
                // The dialog is a final local so the callbacks below can dismiss it; each outcome
                // dismisses it, but only while the fragment is still added.
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.downloading));
                dialog.show();

                TimetableDataProvider.getInstance(getActivity()).
                        downloadFile(mItem, new TimetableDataProvider.Listener<File>() {
                            @Override
                            public void onSuccess(File file) {
                                // A null file is reported with a generic toast; nothing is shown
                                // once the fragment has been removed.
                                if (isAdded() && file != null) {
                                    // Hide the progress dialog and start the PDF view.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    final Intent intent = new Intent(getActivity(), PdfActivity.class);
                                    // The downloaded file's path is handed to PdfActivity as the
                                    // intent's data URI.
                                    intent.setData(Uri.parse(file.getPath()));
                                    startActivity(intent);
                                } else if (isAdded()) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    ErrorHelper.handleErrorWithToast(null, getActivity());
                                }
                            }

                            @Override
                            public void onError(Object error) {
                                // The fragment could have been removed by now.
                                if (isAdded()) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    ErrorHelper.handleErrorWithToast(error, getActivity());
                                }
                            }
                        });

                handled = true;
                break;
            case R.id.menu_timetable_details_favorite:
                // The returned flag picks the icon: true shows the filled star and logs a
                // favourite event with the item's title, false shows the outline.
                final boolean favorite = CommonStorage.toggleTimetableFavorite(getActivity(), mItem.getUrl());
                if (favorite) {
                    item.setIcon(R.drawable.ic_action_favorite);

                    // Report to analytics that this timetable was added to favorites.
                    Tracker t = ((App) getActivity().getApplication()).getTracker();
                    t.send(new HitBuilders.EventBuilder("timetable", "favorite")
                            .setLabel(mItem.getTitle())
                            .build());
                } else {
                    item.setIcon(R.drawable.ic_action_favorite_outline);
                }

                handled = true;
                break;
        }

        // Items not matched above go to the default handling, whose result is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * A Handler made with no looper argument is bound to the looper of the thread that constructs
     * the fragment, so goBack runs there; any message, whatever its what value, steps back once.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            mWebView.goBack();
        }
    };

    @Override
    public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
        // Report to analytics that this timetable was shared.
        Tracker t = ((App) getActivity().getApplication()).getTracker();
        // The event label is the item's title, so the share counts can be grouped per timetable.
        t.send(new HitBuilders.EventBuilder("timetable", "share")
                .setLabel(mItem.getTitle())
                .build());

        return false;
    }

    private void setShareIntent() {
        // Does nothing until both the item and the share provider exist; the text shared is the
        // item's URL.
        if (mItem != null && mShareActionProvider != null) {
            final Intent intent = ShareCompat.IntentBuilder.from(getActivity())
                    .setType("text/plain")
                    .setText(mItem.getUrl())
                    .getIntent();
            // The clear-when-task-reset and read-permission flags are added to the share intent
            // sent to the chosen app.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            mShareActionProvider.setShareIntent(intent);
        }
    }

    private void updateMenuItemFavorite() {
        // Covers calls made before the menu has been built or before the item has loaded.
        if (mMenuItemFavorite != null && mItem != null) {
            mMenuItemFavorite.setIcon(mItem.isFavorite() ?
                    R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline);
        }
    }

    public void showItem() {
        // The base URL lets relative links and resources in the details HTML resolve against that
        // site, and clicks on them then go through ZetWebViewClient.
        mWebView.loadDataWithBaseURL("http://www.zet.hr",
                mItem.getDetailsHtml(),
                "text/html",
                "utf-8",
                null);
    }

    /**
     * The item is rendered only while the fragment is added; this method neither turns on the
     * options menu nor reads the stored favourite flag.
     */
    public void setItem(Item item) {
        mItem = item;

        if (isAdded()) {
            showItem();
        }
    }

    /**
     * Every link followed inside the page is handed to the data provider and true is returned, so
     * the WebView does not navigate to it by itself.
     */
    private class ZetWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TimetableDataProvider.
                    getInstance(getActivity()).
                    handleTimetableDetailsWeb(view, url);
            return true;
        }
    }
}
