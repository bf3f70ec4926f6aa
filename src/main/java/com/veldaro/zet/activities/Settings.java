package com.veldaro.zet.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.veldaro.zet.R;

/**
 * Settings screen; the preferences are stored in the default shared preferences, where Prefs and
 * MapFragment read them.
 */
public class Settings extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
