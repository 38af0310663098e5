/*
 * Fills a preference fragment with the rows of R.xml.information_prefs when it is created; the
 * rows and what they store are defined in that resource.
 */
package ru.pelraro.ui.fragments.settings.information;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import park.hotm.email.app.R;

/**
 * The rows of facts about the program.
 */
public class InformationSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.information_prefs);
    }
}
