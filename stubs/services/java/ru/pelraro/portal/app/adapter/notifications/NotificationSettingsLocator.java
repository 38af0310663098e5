/*
 * NotificationSettingsLocator: part of the portal kit stand-in (see
 * ru.pelraro.portal.app.adapter.PortalAppInfo).
 */
package ru.pelraro.portal.app.adapter.notifications;

import ru.pelraro.portal.app.adapter.settings.AppNotificationSettings;

public class NotificationSettingsLocator {

    private static final AppNotificationSettings SETTINGS = new AppNotificationSettings();

    public static AppNotificationSettings getSettings() {
        return SETTINGS;
    }
}
