package ru.pelraro.ui.fragments.settings.mailbox;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import park.hotm.email.app.R;

/**
 * The rows of the mail settings (notifications, sent mail, filters and folders of the current account).
 */
public class MailSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mail_prefs);
    }
}
