/*
 * AppNotificationSettings: part of the portal kit stand-in (see
 * ru.pelraro.portal.app.adapter.PortalAppInfo); the settings are kept in memory.
 */
package ru.pelraro.portal.app.adapter.settings;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.portalkit.apps.AppsRegistry;

/**
 * Whether each portal app may notify. An app notifies until it is turned off; its channel is
 * active unless the system turned it off (setChannelActive).
 */
public class AppNotificationSettings {

    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> channelActive = new HashMap<>();

    /** Apps of the registry are supported. */
    public synchronized boolean isSupported(String appId) {
        return AppsRegistry.getInstance().getApps().containsKey(appId);
    }

    public synchronized boolean isEnabled(String appId) {
        return !Boolean.FALSE.equals(enabled.get(appId));
    }

    public synchronized void setEnabled(String appId, boolean value) {
        enabled.put(appId, value);
    }

    public synchronized boolean isChannelActive(String appId) {
        return !Boolean.FALSE.equals(channelActive.get(appId));
    }

    public synchronized void setChannelActive(String appId, boolean value) {
        channelActive.put(appId, value);
    }

    public synchronized boolean isActiveChannelEnabled(String appId) {
        return isChannelActive(appId) && isEnabled(appId);
    }

    public String getChannelId(String appId) {
        return "portal_app_" + appId;
    }

    /** The apps of the registry with whether each may notify. */
    public synchronized Map<String, Boolean> getEnabledStates() {
        Map<String, Boolean> states = new HashMap<>();
        for (String appId : AppsRegistry.getInstance().getApps().keySet()) {
            states.put(appId, isEnabled(appId));
        }
        return states;
    }
}
