/*
 * PortalAppInfo, PortalApp, AppsRegistry, MailAppIds, AppNotificationSettings and
 * NotificationSettingsLocator: a stand-in for the portal kit (the mini-apps host that the mail app
 * can be part of), which is not served anywhere. This program holds no portal, so the registry is
 * empty until something registers an app; the notification settings of the apps are kept in memory.
 */
package ru.pelraro.portal.app.adapter;

/** What identifies a portal app. */
public interface PortalAppInfo {

    String getId();
}
