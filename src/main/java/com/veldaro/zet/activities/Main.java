/*
 * Hosts the navigation drawer and swaps the main content fragment for each chosen menu item,
 * storing the choice in the activity's preferences so the next launch restores it. onNavigation
 * and onTimetableShortcut both update that stored choice and close the drawer, while showFragment
 * does the fragment replace and sets the action bar subtitle. onCreate also checks for unread
 * news, loads a Tag Manager container whose value decides whether an interstitial ad is shown, and
 * loads a banner ad that appears only once filled. A connectivity receiver, registered from
 * onStart to onStop, drives a status banner whose background colour is animated. One Handler
 * carries the delayed fragment swaps and status hides, and onDestroy clears both.
 */
package com.veldaro.zet.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.veldaro.zet.R;
import com.veldaro.zet.fragments.MenuFragment;
import com.veldaro.zet.fragments.MenuFragment.NavigationItem;
import com.veldaro.zet.map.fragments.MapFragment;
import com.veldaro.zet.news.data.NewsDataManager;
import com.veldaro.zet.news.fragments.NewsFragment;
import com.veldaro.zet.news.fragments.NewsNewItemsFragment;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.TimetableDataProvider;
import com.veldaro.zet.timetable.fragments.TimetableBusListFragment;
import com.veldaro.zet.timetable.fragments.TimetableDetailsFragment;
import com.veldaro.zet.timetable.fragments.TimetableFavoritesListFragment;
import com.veldaro.zet.timetable.fragments.TimetableTramListFragment;
import com.veldaro.zet.utils.ContainerHolderSingleton;
import com.veldaro.zet.utils.Prefs;
import com.veldaro.zet.utils.Utils;

public class Main extends ActionBarActivity implements MenuFragment.MenuActionListener,
        NewsNewItemsFragment.Listener {
    /**
     * Stores the ordinal of the last chosen NavigationItem, so reordering the enum changes which
     * item a saved value restores.
     */
    private static final String NAVIGATION_ITEM = "pref_navigation_item";
    /**
     * URL of the last opened timetable shortcut; it is read only when the restored item is
     * SHORTCUTS.
     */
    private static final String NAVIGATION_ITEM_EXTRA = "pref_navigation_item_extra";

    /**
     * Created during construction, so it posts to the thread that builds the activity; it carries
     * the delayed fragment swap and the status hide.
     */
    private Handler mHandler = new Handler();
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stays null until the first onNavigation, so the first call never takes the early return for
     * an unchanged item.
     */
    private MenuFragment.NavigationItem mCurrentNavigationItem;
    private AdView mAdView;
    private TextView mStatusTextView;
    /**
     * Posted 2 seconds after a CONNECTED update, and cancelled by the next connectivity update.
     */
    private Runnable mHideStatus = new Runnable() {
        public void run() {
            mStatusTextView.setVisibility(View.GONE);
        }
    };
    /**
     * Runs on every connectivity broadcast while the activity is between onStart and onStop.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        mStatusTextView = (TextView) findViewById(R.id.main_status);

        mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer,
                R.string.drawer_open, R.string.drawer_close);
        mDrawer.setDrawerListener(mDrawerToggle);

        // Ordinal 0 is used on first launch, and the stored int indexes values() directly.
        int navIndex = getPreferences(MODE_PRIVATE).getInt(NAVIGATION_ITEM, 0);
        NavigationItem selectedItem = NavigationItem.values()[navIndex];
        // mCurrentNavigationItem is still null here, so the restored item always goes through the
        // full switch and is written back to preferences.
        onNavigation(selectedItem);
        // A restored shortcut shows its timetable again once the timetables have loaded.
        if (selectedItem == NavigationItem.SHORTCUTS) {
            String url = getPreferences(MODE_PRIVATE).getString(NAVIGATION_ITEM_EXTRA, null);
            TimetableDataProvider.getInstance(this).getTimetableByUrl(url, new TimetableDataProvider.Listener<Item>() {
                @Override
                public void onSuccess(Item data) {
                    // The lookup can finish after the user has left, so the shortcut is only shown
                    // while the activity is still running.
                    if (!isFinishing()) {
                        onTimetableShortcut(data);
                    }
                }

                @Override
                public void onError(Object data) {
                }
            });
        }

        // When NEWS is the restored screen the check is skipped; otherwise it runs only if the
        // news check is enabled in settings.
        if (mCurrentNavigationItem != NavigationItem.NEWS && Prefs.isNewsCheckEnabled(this)) {
            NewsDataManager.getInstance(this).newItemsExist(new NewsDataManager.Listener<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    if (!isFinishing() && data) {
                        // The overlay is added to android.R.id.content, above the whole layout
                        // rather than into the fragment container; commitAllowingStateLoss lets it
                        // go through even if the callback arrives after state was saved.
                        NewsNewItemsFragment f = NewsNewItemsFragment.newInstance();
                        getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, f)
                                .commitAllowingStateLoss();
                    }
                }
                @Override
                public void onError(Object error) {
                }
            });
        }

        TagManager tagManager = TagManager.getInstance(this);
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault(getString(R.string.tag_id), R.raw.gtm_nv7b77_v4);
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored before the status check, so it is shared even when loading
                // failed.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                Container container = containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess()) {
                    return;
                }
                // The value is used as a probability: with 0.25, Math.random() giving 0.6 returns
                // early and 0.1 continues, so about a quarter of launches load the ad; 1 or more
                // always continues.
                double percent = container.getDouble("banner_main_interstitial_impression_percent");
                if (percent < Math.random()) {
                    return;
                }
                final InterstitialAd interstitialAd = new InterstitialAd(Main.this);
                interstitialAd.setAdUnitId(getString(R.string.ad_main_interstitial));
                interstitialAd.loadAd(Utils.getAdRequest());
                // The ad is shown as soon as it loads, unless the activity is finishing by then.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (!isFinishing()) {
                            interstitialAd.show();
                        }
                    }
                });
            }
        });

        mAdView = (AdView) findViewById(R.id.main_ad);
        // Kept hidden until an ad is loaded, so a failed request leaves no empty space.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!isFinishing()) {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }
        });
        mAdView.loadAd(Utils.getAdRequest());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's indicator in line with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the drawer toggle so it can update its state.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, filter);
        // Broadcasts are not received while stopped, so the banner is refreshed straight away
        // here.
        updateConnectivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner ad is resumed and paused with the activity.
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(mConnectivityReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending fragment swap or status hide so neither runs after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes home button taps to open or close the drawer; other items go to the
        // superclass.
        return mDrawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowAllNewsRequest() {
        // Called by the unread news overlay to switch to the full news list.
        onNavigation(NavigationItem.NEWS);
    }

    @Override
    public void onNavigation(NavigationItem item) {
        // Choosing the current item again returns before closeDrawers, so the drawer stays as it
        // is.
        if (mCurrentNavigationItem == item) {
            return;
        }

        Fragment f = null;
        switch (item) {
            case MAP:
                mCurrentNavigationItem = NavigationItem.MAP;
                f = MapFragment.newInstance();
                break;

            case TRAM_TIMETABLE:
                mCurrentNavigationItem = NavigationItem.TRAM_TIMETABLE;
                f = TimetableTramListFragment.newInstance();
                break;

            case BUS_TIMETABLE:
                mCurrentNavigationItem = NavigationItem.BUS_TIMETABLE;
                f = TimetableBusListFragment.newInstance();
                break;

            case FAVORITES_TIMETABLE:
                mCurrentNavigationItem = NavigationItem.FAVORITES_TIMETABLE;
                f = TimetableFavoritesListFragment.newInstance();
                break;

            case NEWS:
                mCurrentNavigationItem = NavigationItem.NEWS;
                f = NewsFragment.newInstance();
                break;

            // Only the current item changes here; the shortcut's timetable is shown by
            // onTimetableShortcut.
            case SHORTCUTS:
                mCurrentNavigationItem = NavigationItem.SHORTCUTS;
                break;

            // Settings opens in its own activity and returns before the current item or
            // preferences change, so the previous screen stays selected and is restored later.
            case SETTINGS:
                startActivity(new Intent(this, Settings.class));
                mDrawer.closeDrawers();
                return;

            // Any other item leaves the current item unchanged; the stored value is written again
            // and the drawer closed.
            default:
                break;
        }

        if (f != null) {
            final Fragment selectedFragment = f;
            // The 360 ms delay lets the drawer close before the fragment swap so the two
            // animations do not run together; onDestroy cancels a swap that is still pending.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    showFragment(selectedFragment);
                }
            }, 360);
        }
        // SHORTCUTS creates no fragment here; onCreate shows the saved shortcut's timetable.
        getPreferences(MODE_PRIVATE).edit()
                .putInt(NAVIGATION_ITEM, mCurrentNavigationItem.ordinal()).apply();

        mDrawer.closeDrawers();
    }

    @Override
    public void onTimetableShortcut(Item item) {
        // The fragment now in the container decides whether an open details view can be reused.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // This setting decides between showing the PDF in the app and handing its URL to another
        // app.
        if (Prefs.openTimetablePdfInApp(this)) {
            // An open details fragment gets the new item directly, with no fragment transaction.
            if (fragment != null && fragment instanceof TimetableDetailsFragment) {
                TimetableDetailsFragment detailsFragment = (TimetableDetailsFragment) fragment;
                detailsFragment.setItem(item);
            } else {
                // The details fragment is created from the URL only; showFragment runs at once
                // here, without the drawer delay.
                showFragment(TimetableDetailsFragment.newInstance(item.getUrl()));
            }
            // Set after showFragment, which leaves the subtitle alone for details fragments, so
            // the item title stays.
            getSupportActionBar().setSubtitle(item.getTitle());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.getUrl()));
            // The chooser has no title and lets the user pick the app that opens the URL.
            startActivity(Intent.createChooser(intent, null));
        }

        // Shortcuts are remembered as the SHORTCUTS item plus the item URL under
        // NAVIGATION_ITEM_EXTRA, unlike other items, which save only the ordinal.
        mCurrentNavigationItem = NavigationItem.SHORTCUTS;
        getPreferences(MODE_PRIVATE).edit()
                .putInt(NAVIGATION_ITEM, mCurrentNavigationItem.ordinal())
                .putString(NAVIGATION_ITEM_EXTRA, item.getUrl())
                .apply();

        mDrawer.closeDrawers();
    }

    private void showFragment(Fragment f) {
        // Details fragments get their subtitle from onTimetableShortcut; any other fragment gets
        // the title of the current item.
        if (!(f instanceof TimetableDetailsFragment)) {
            getSupportActionBar().setSubtitle(mCurrentNavigationItem.getResTitleId());
        }
        // commitAllowingStateLoss lets a delayed swap go through even when it runs after the
        // activity's state was saved.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.zoom_fade_in, R.anim.zoom_fade_out)
                .replace(R.id.main_fragment_container, f)
                .commitAllowingStateLoss();
    }

    /**
     * Sets the status banner's text, colour and visibility from the active network's state.
     */
    private void updateConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A hide timer from an earlier CONNECTED update is cancelled, so it cannot hide a warning
        // shown after it.
        mHandler.removeCallbacks(mHideStatus);

        // No active network is treated the same as a disconnected one.
        if (activeNetworkInfo != null) {
            switch (activeNetworkInfo.getState()) {
                case CONNECTED:
                    // This branch does not set VISIBLE: after a warning it shows the connected
                    // text and hides it 2 seconds later, and if the banner is already hidden it
                    // stays hidden.
                    mStatusTextView.setText(R.string.connected);
                    changeTextViewBackground(mStatusTextView, getResources().getColor(R.color.status_blue));
                    // After 2 seconds the connected banner is hidden; a later change cancels the
                    // pending hide, and the other branches set VISIBLE again.
                    mHandler.postDelayed(mHideStatus, 2000);
                    break;
                case CONNECTING:
                    mStatusTextView.setVisibility(View.VISIBLE);
                    mStatusTextView.setText(R.string.waiting_for_connection);
                    changeTextViewBackground(mStatusTextView, getResources().getColor(R.color.status_yellow));
                    break;
                default:
                    mStatusTextView.setVisibility(View.VISIBLE);
                    mStatusTextView.setText(R.string.no_connection);
                    changeTextViewBackground(mStatusTextView, getResources().getColor(R.color.status_yellow));
                    break;
            }
        } else {
            mStatusTextView.setVisibility(View.VISIBLE);
            mStatusTextView.setText(R.string.no_connection);
            changeTextViewBackground(mStatusTextView, getResources().getColor(R.color.status_yellow));
        }
    }

    /**
     * Fades the background from its current colour to the new one on API 11 and later; older
     * versions set the colour at once.
     */
    @SuppressLint("NewApi")
    private static void changeTextViewBackground(final TextView textView, int color) {
        if (Build.VERSION.SDK_INT >= 11) {
            Drawable bg = textView.getBackground();
            // With no background the fade starts from 0, transparent black; otherwise the
            // background is read as the ColorDrawable that setBackgroundColor installs.
            int colorFrom = bg == null ? 0 : ((ColorDrawable) bg).getColor();
            // ArgbEvaluator blends each colour channel separately, so a fade from yellow to blue
            // passes through mixed colours; the animator runs for its default duration.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, color);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    textView.setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });
            colorAnimation.start();
        } else {
            textView.setBackgroundColor(color);
        }
    }
}
