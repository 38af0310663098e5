package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * The thread (conversation) mode setting of each account, kept in the preferences under the
 * account's login; threads are on until the user turns them off.
 */
public class ThreadPreferenceActivity {

    private static final String KEY_PREFIX = "thread_mode_";

    /**
     * False without an account.
     */
    public static boolean isThreadsEnabled(Context context, MailboxProfile profile) {
        return profile != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PREFIX + profile.getLogin(), true);
    }
}
