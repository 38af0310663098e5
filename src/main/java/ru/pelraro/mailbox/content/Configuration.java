package ru.pelraro.mailbox.content;

import android.content.res.Resources;

import park.hotm.email.app.R;

/**
 * The screens' configuration, read from the program's config resources.
 */
public class Configuration {

    private final boolean loginSuggestEnabled;
    private final String behaviorName;

    public Configuration(Resources resources) {
        this.loginSuggestEnabled = resources.getBoolean(R.bool.config_login_suggest_enabled);
        this.behaviorName = resources.getString(R.string.config_behavior_name);
    }

    public boolean isLoginSuggestEnabled() {
        return loginSuggestEnabled;
    }

    /**
     * The name of the behaviour this build runs, sent with purchase reports.
     */
    public String getBehaviorName() {
        return behaviorName;
    }
}
