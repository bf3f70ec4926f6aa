/*
 * Hosts either a swipeable pager of news items or a single news item, chosen by an intent extra,
 * and passes the whole extras bundle to the chosen fragment. It closes itself when started without
 * extras and goes up to its parent activity from the home button.
 */
package com.veldaro.zet.news.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.veldaro.zet.R;
import com.veldaro.zet.news.fragments.NewsDetailsFragment;
import com.veldaro.zet.news.fragments.NewsDetailsPagerFragment;

/**
 * Activity that displays detailed informations about news.
 *
 * @see com.veldaro.zet.news.fragments.NewsDetailsPagerFragment
 *
 */
public class NewsDetails extends ActionBarActivity {

    public static final String EXTRA_POSITION = "extra_position";
    private static final String EXTRA_PAGER = "extra_pager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);
        Bundle extras = getIntent().getExtras();
        if(extras==null) {
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Fragments are added only on first creation; after recreation the fragment manager
            // restores the existing one, so adding again would stack a duplicate.
            if(savedInstanceState==null) {
                // if EXTRA_PAGER is false, single view will be used.
                if (extras.getBoolean(EXTRA_PAGER, true)) {
                    NewsDetailsPagerFragment frag = NewsDetailsPagerFragment.newInstance(extras);
                    getSupportFragmentManager().beginTransaction().add(R.id.container, frag).commit();
                } else {
                    NewsDetailsFragment frag = NewsDetailsFragment.newInstance(extras);
                    getSupportFragmentManager().beginTransaction().add(R.id.container, frag).commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
