package ru.pelraro.ui.fragments.settings.application;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import park.hotm.email.app.R;

import ru.pelraro.fragments.settings.pin.PinCheckActivity;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

/**
 * The rows of the application settings. The PIN protection row asks for the PIN first while the
 * protection is on; the host opens the protection settings once it was right.
 */
public class ApplicationSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.application_prefs);
        findPreference("protection").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BaseMailActivity activity = (BaseMailActivity) getActivity();
                if (ProtectionSettingsActivity.isProtectionEnabled(activity)) {
                    activity.startForResult(new Intent(activity, PinCheckActivity.class), RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS);
                } else {
                    startActivity(new Intent(activity, ProtectionSettingsActivity.class));
                }
                return true;
            }
        });
    }
}
