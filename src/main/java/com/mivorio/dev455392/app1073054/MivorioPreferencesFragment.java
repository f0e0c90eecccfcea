package com.mivorio.dev455392.app1073054;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A simple wrapper around {@link PreferenceFragmentCompat} for
 * configuring user preferences within the application.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    // The app's settings (res/xml/preferences.xml)
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

}
