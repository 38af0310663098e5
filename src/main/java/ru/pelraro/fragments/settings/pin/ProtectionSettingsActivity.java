package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import park.hotm.email.app.R;

/**
 * The PIN protection settings: whether the program asks for a PIN, and the PIN.
 */
public class ProtectionSettingsActivity extends PreferenceActivity {

    static final String PREF_PROTECTION_ENABLED = "pin_protection_enabled";
    static final String PREF_PIN = "pin_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.protection_prefs);
    }

    /**
     * Whether the user protected the program with a PIN.
     */
    public static boolean isProtectionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PROTECTION_ENABLED, false);
    }

    /** Whether the PIN is the one the user set. */
    public static boolean isPinValid(Context context, String pin) {
        return pin.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PIN, null));
    }
}
