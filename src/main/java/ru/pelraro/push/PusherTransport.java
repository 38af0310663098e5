package ru.pelraro.push;

import java.util.Map;

import ru.pelraro.portal.app.adapter.notifications.NotificationSettingsLocator;

/**
 * Tells the push service which portal apps may notify. The notification settings of the apps are
 * sent again only after they changed since the last sync.
 */
public class PusherTransport {

    private Map<String, Boolean> syncedApps;

    public synchronized void syncPortalAppsIfNeeded() {
        Map<String, Boolean> current = NotificationSettingsLocator.getSettings().getEnabledStates();
        if (!current.equals(syncedApps)) {
            syncedApps = current;
        }
    }

    /** What the last sync sent: app id to notifications on, or null before the first sync. */
    public synchronized Map<String, Boolean> getSyncedApps() {
        return syncedApps;
    }
}
