/*
 * Lists one category per account that has the IMAP_SAVE_SENT feature, each holding a checkbox
 * stored under a per-account key that controls saving sent messages over IMAP. Changes are
 * reported to analytics along with the account's mail domain. Static helpers let other code build
 * that key and read the setting.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;

import park.hotm.email.app.R;

import ru.pelraro.analytics.MailAppAnalytics;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SentMsgImapSettingsActivity")
public class SentMsgImapSettingsActivity extends BaseAccountPreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MailAppAnalytics analytics = MailAppDependencies.analytics(getApplicationContext());
        analytics.settingsImapSentEvent(new SentMsgImapSettingsActivity.AccountDomainExtractor().extractDomain(preference), newValue.toString());
        // Returning true lets the checkbox store the new value.
        return true;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.save_sent_messages_imap_setting);
    }

    @Override
    protected void addAccountPreferences(PreferenceScreen root, MailboxProfile profile, int position) {
        if (CommonDataManager.from(this).isFeatureEnabledForAccount(profile.getLogin(), MailFeature.IMAP_SAVE_SENT)) {
            PreferenceCategory category = new PreferenceCategory(this);
            // Only the first category added to the screen uses the layout without top spacing.
            if (root.getPreferenceCount() == 0) {
                category.setLayoutResource(R.layout.pref_category_without_top);
            }
            category.setTitle(profile.getLogin());
            root.addPreference(category);
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
            checkBoxPreference.setKey(getPreferenceKey(profile));
            // The account-specific default applies only until the user changes the checkbox.
            checkBoxPreference.setDefaultValue(BaseSettingsActivity.getDefaultSaveSentValue(getApplicationContext(), profile.getLogin()));
            checkBoxPreference.setOnPreferenceChangeListener(this);
            checkBoxPreference.setTitle(getString(R.string.save_sent_messages_imap_setting));
            category.addPreference(checkBoxPreference);
        }
    }

    private static String getPreferenceKey(MailboxProfile mailboxProfile) {
        return buildPreferenceKey(mailboxProfile.getLogin());
    }

    public static String buildPreferenceKey(String profileId) {
        return "imap_save_sent_messages_" + profileId;
    }

    /**
     * Returns true when no value has been stored under the key yet.
     */
    public static boolean isSaveSentEnabled(Context context, String profileId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(buildPreferenceKey(profileId), true);
    }

    public static class AccountDomainExtractor {

        public String extractDomain(Preference pref) {
            String key = pref.getKey();
            String[] splitResult = key.split("@");
            if (splitResult.length == 2) {
                return splitResult[splitResult.length - 1];
            } else {
                throw new IllegalArgumentException("splitResult : " + Arrays.toString(splitResult) + "; key : " + key);
            }
        }
    }
}
