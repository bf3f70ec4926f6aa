/*
 * Hosts a PdfFragment for the path given as the launching intent's data string. When that string
 * is empty, the activity finishes at once, and Up returns to the parent activity.
 */
package com.veldaro.zet.pdf;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.veldaro.zet.R;

/**
 * Shows the downloaded PDF whose path is the launching intent's data.
 */
public class PdfActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        String path = getIntent().getDataString();
        // Without a path there is nothing to show, so the activity closes.
        if (TextUtils.isEmpty(path)) finish();
        else {
            ActionBar ab = getSupportActionBar();
            // Some themes have no action bar, so the Up arrow is enabled only when one exists.
            if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

            // After recreation the fragment manager has already restored the fragment, so adding
            // another would stack a duplicate.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, PdfFragment.newInstance(path)).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this one, not to the previous screen.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
