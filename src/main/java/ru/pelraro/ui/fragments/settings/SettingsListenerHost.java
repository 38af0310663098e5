package ru.pelraro.ui.fragments.settings;

import android.preference.PreferenceManager;

/**
 * A settings screen that keeps the listeners its rows want told when it is destroyed.
 */
public interface SettingsListenerHost {

    void addActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener);

    void removeActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener);
}
