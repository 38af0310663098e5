package ru.pelraro.ui.fragments.settings.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import park.hotm.email.app.R;

import ru.pelraro.fragments.mailbox.FiltersSettingsFragment;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Hosts the filters (extra screen "filters") or the folders (otherwise) settings of the account of
 * extra account_name, or of the current account without it.
 */
public class MailboxSettingsActivity extends BaseMailActivity {

    static final String EXTRA_SCREEN = "screen";

    public static Intent createIntent(Context context, String screen, String account) {
        return new Intent(context, MailboxSettingsActivity.class).putExtra(EXTRA_SCREEN, screen).putExtra("account_name", account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        if (savedInstanceState == null) {
            String account = getIntent().getStringExtra("account_name");
            if (account == null) {
                account = CommonDataManager.from(this).getActiveLogin();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    FiltersSettingsFragment.newInstance(account)).commit();
        }
    }
}
