/*
 * Builds in code the notification screen of the portal app whose id arrives in extra_app_id. The
 * first row is a master switch that reads and writes through the AppNotificationSettings from
 * NotificationSettingsLocator. If AppsRegistry knows the app, the screen takes the app's title and
 * adds one checkbox for each of its notification categories. Each category checkbox is stored in
 * the screen's preferences under a key built from the app id and the category.
 */
package ru.pelraro.ui.fragments.settings.notifications.portal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import park.hotm.email.app.R;

import ru.pelraro.portal.app.adapter.PortalApp;
import ru.pelraro.portal.app.adapter.notifications.NotificationSettingsLocator;
import ru.pelraro.portal.app.adapter.settings.AppNotificationSettings;
import ru.pelraro.portalkit.apps.AppsRegistry;

/**
 * The notification settings of one portal app: whether it notifies at all, then one row for each
 * of its notification categories, stored under the app's id and the category.
 */
public class PortalAppNotificationsActivity extends PreferenceActivity {

    static final String EXTRA_APP_ID = "extra_app_id";

    public static Intent createIntent(Context context, String appId) {
        return new Intent(context, PortalAppNotificationsActivity.class).putExtra(EXTRA_APP_ID, appId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String appId = getIntent().getStringExtra(EXTRA_APP_ID);
        // Null when the id is not registered or the extra is missing; that case is handled after
        // the master row is added.
        PortalApp app = AppsRegistry.getInstance().getApps().get(appId);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);
        final AppNotificationSettings settings = NotificationSettingsLocator.getSettings();
        CheckBoxPreference all = new CheckBoxPreference(this);
        // Not persistent: the master state is kept by AppNotificationSettings under the app id,
        // not under a preference key.
        all.setPersistent(false);
        all.setTitle(R.string.portal_app_notifications_enabled);
        all.setChecked(settings.isEnabled(appId));
        all.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settings.setEnabled(appId, (Boolean) newValue);
                // Returning true lets the checkbox show the new value once it has been handed to
                // the settings.
                return true;
            }
        });
        root.addPreference(all);
        // For an unknown app the screen shows only the master switch and keeps its default title.
        if (app == null) {
            return;
        }
        setTitle(app.getTitle());
        for (String category : app.getNotifications().getCategories()) {
            CheckBoxPreference row = new CheckBoxPreference(this);
            // For example, app "news" with category "breaking" gives the key
            // portal_notifications_news_breaking; the app id in the key keeps two apps with the
            // same category name from sharing a value.
            row.setKey("portal_notifications_" + appId + "_" + category);
            row.setTitle(category);
            // A category counts as on until the user unticks it.
            row.setDefaultValue(true);
            root.addPreference(row);
        }
    }
}
