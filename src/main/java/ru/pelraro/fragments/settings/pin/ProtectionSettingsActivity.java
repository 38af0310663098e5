package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The PIN protection settings. Only the read access other screens use is in the build so far.
 */
public class ProtectionSettingsActivity {

    static final String PREF_PROTECTION_ENABLED = "pin_protection_enabled";

    /**
     * Whether the user protected the program with a PIN.
     */
    public static boolean isProtectionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PROTECTION_ENABLED, false);
    }
}
