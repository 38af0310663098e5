/*
 * Answers whether login suggestion is on by passing through the configuration's flag, which was
 * read from resources when that Configuration was built.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.auth.LoginSuggestFragment;

/**
 * Login suggestion settings taken from the configuration.
 */
public class LoginSuggestSettingsImpl implements LoginSuggestFragment.LoginSuggestSettings {

    private final Configuration configuration;

    public LoginSuggestSettingsImpl(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean isEnabled() {
        return configuration.isLoginSuggestEnabled();
    }
}
