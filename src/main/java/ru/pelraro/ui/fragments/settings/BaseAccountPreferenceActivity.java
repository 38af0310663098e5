package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.List;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * A settings screen with rows for each account of the data manager, in the accounts' order.
 */
public abstract class BaseAccountPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getScreenTitle());
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);
        List<MailboxProfile> accounts = CommonDataManager.from(this).getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            addAccountPreferences(root, accounts.get(i), i);
        }
    }

    protected abstract String getScreenTitle();

    /** Adds the rows of one account to the screen. */
    protected abstract void addAccountPreferences(PreferenceScreen root, MailboxProfile profile, int position);
}
