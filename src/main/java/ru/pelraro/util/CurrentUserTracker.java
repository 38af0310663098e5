package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.utils.Locator;

/**
 * Keeps the login of the account in use, which error reports name.
 */
public class CurrentUserTracker {

    private volatile String login;

    public static CurrentUserTracker from(Context context) {
        return Locator.from(context).locate(CurrentUserTracker.class);
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
