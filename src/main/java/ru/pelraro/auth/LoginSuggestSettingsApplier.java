package ru.pelraro.auth;

import android.support.v4.app.Fragment;

/**
 * Applies login suggestion settings to the suggestions fragment, if the screen has one.
 */
public class LoginSuggestSettingsApplier {

    private final Fragment fragment;
    private final LoginSuggestFragment.LoginSuggestSettings settings;

    public LoginSuggestSettingsApplier(Fragment fragment, LoginSuggestFragment.LoginSuggestSettings settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    public void apply() {
        if (fragment instanceof LoginSuggestFragment) {
            ((LoginSuggestFragment) fragment).applySettings(settings);
        }
    }
}
