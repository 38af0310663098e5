package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings shared by the settings screens.
 */
public class BaseSettingsActivity {

    /** Whether the toolbar slides in and out (on unless turned off). */
    public static boolean isActionBarAnimationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("action_bar_animation", true);
    }
}
