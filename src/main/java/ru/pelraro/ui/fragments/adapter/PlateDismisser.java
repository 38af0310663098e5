package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Dismisses a plate (a hint shown above a list) for good: the dismissal is kept in the preferences
 * under the plate's id.
 */
public class PlateDismisser {

    private static final String KEY_PREFIX = "plate_dismissed_";

    private final Context context;
    private final String plateId;

    public PlateDismisser(Context context, String plateId) {
        this.context = context.getApplicationContext();
        this.plateId = plateId;
    }

    public void dismiss() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_PREFIX + plateId, true)
                .apply();
    }
}
