package ru.pelraro.logic.navigation;

import android.content.Context;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.cmd.database.LoadFolders;
import ru.pelraro.utils.Locator;

/**
 * Reads an account's folders ahead of its navigation screen; the read fills the mail cache, so the
 * folder list is there when the screen opens.
 */
public class NavigationPreloader {

    private final Context context;

    public NavigationPreloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NavigationPreloader from(Context context) {
        return Locator.from(context).locate(NavigationPreloader.class);
    }

    public void preload(String login) {
        new LoadFolders(context, login).execute(Locator.locate(context, RequestArbiter.class));
    }
}
