/*
 * Hosts a TimetableDetailsFragment for the URI in the launching intent, with Up navigation, and
 * may show an interstitial ad. Without a data URI the activity finishes at once. Otherwise it adds
 * the fragment only when the container is empty and loads the Tag Manager container, storing the
 * holder in ContainerHolderSingleton. On a successful load, a configured value decides at random
 * whether an ad is loaded and shown.
 */
package com.veldaro.zet.timetable.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.veldaro.zet.R;
import com.veldaro.zet.timetable.fragments.TimetableDetailsFragment;
import com.veldaro.zet.utils.ContainerHolderSingleton;
import com.veldaro.zet.utils.Utils;

public class TimetableDetails extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        String uri = getIntent().getDataString();
        // finish() does not stop this method, so the else branch is what keeps the rest from
        // running for an empty URI.
        if (TextUtils.isEmpty(uri)) finish();
        else {
            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

            // After a configuration change the fragment manager restores the earlier fragment, so
            // a new one is added only on first creation.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                TimetableDetailsFragment f = TimetableDetailsFragment.newInstance(uri);
                getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
            }

            TagManager tagManager = TagManager.getInstance(this);
            // The raw resource is the bundled default container, used when no saved or fetched
            // container is available.
            PendingResult<ContainerHolder> pending =
                    tagManager.loadContainerPreferNonDefault(getString(R.string.tag_id),
                            R.raw.gtm_nv7b77_v4);
            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    // Stored whatever the load status is, so other code can reach the holder.
                    ContainerHolderSingleton.setContainerHolder(containerHolder);
                    Container container = containerHolder.getContainer();
                    if (containerHolder.getStatus().isSuccess()) {
                        double percent = container.getDouble("banner_details_interstitial_impression_percent");
                        // Math.random() lies in [0, 1), so the value acts as a fraction: 0.3 shows
                        // the ad on about 30% of opens, 1 on every open and 0 on almost none.
                        if (percent < Math.random()) return;

                        final InterstitialAd interstitialAd = new InterstitialAd(TimetableDetails.this);
                        interstitialAd.setAdUnitId(getString(R.string.ad_timetable_details_interstitial));
                        interstitialAd.loadAd(Utils.getAdRequest());
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // The ad can finish loading after the user has left, so it is
                                // shown only while the activity is not finishing.
                                if (!isFinishing()) interstitialAd.show();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Opens the parent activity declared for this one rather than simply finishing.
                NavUtils.navigateUpFromSameTask(this);
                result = true; break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
