package com.prirorio.xfiles.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.prirorio.xfiles.R;

/**
 * Edits the default shared preferences that the browser, the app lists and the theme read.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}
