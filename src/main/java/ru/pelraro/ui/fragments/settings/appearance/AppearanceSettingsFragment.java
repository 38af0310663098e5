/*
 * Fills a preference fragment with the rows of R.xml.appearance_prefs when it is created; the rows
 * and what they store are defined in that resource.
 */
package ru.pelraro.ui.fragments.settings.appearance;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import park.hotm.email.app.R;

/**
 * The rows of the look of the program.
 */
public class AppearanceSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.appearance_prefs);
    }
}
