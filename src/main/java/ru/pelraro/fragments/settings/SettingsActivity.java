package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings of the program that other screens read. Only the read access is in the build so far.
 */
public class SettingsActivity {

    static final String PREF_SAVE_TO_SMARTLOCK = "save_to_smartlock_after_login";

    /**
     * Whether the credentials of an account are offered to Smart Lock after a login; off until the
     * user turns it on.
     */
    public static boolean isSaveToSmartlockAfterLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SAVE_TO_SMARTLOCK, false);
    }
}
