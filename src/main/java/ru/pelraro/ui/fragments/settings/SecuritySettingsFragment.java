/*
 * Fills a preference fragment with the rows of R.xml.security_prefs when it is created; the rows
 * and what they store are defined in that resource.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import park.hotm.email.app.R;

/**
 * The rows of the security settings.
 */
public class SecuritySettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.security_prefs);
    }
}
