package ru.pelraro.mailbox.content;

import android.content.res.Resources;

import park.hotm.email.app.R;

/**
 * The screens' configuration, read from the program's config resources.
 */
public class Configuration {

    private final boolean loginSuggestEnabled;

    public Configuration(Resources resources) {
        this.loginSuggestEnabled = resources.getBoolean(R.bool.config_login_suggest_enabled);
    }

    public boolean isLoginSuggestEnabled() {
        return loginSuggestEnabled;
    }
}
