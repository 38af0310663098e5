package ru.pelraro.utils;

import ru.pelraro.portalkit.apps.AppsRegistry;

/**
 * What the portal (the mini-apps host around the mail app) offers here.
 */
public final class PortalFeatures {

    private PortalFeatures() {
    }

    /** The apps menu is there once the portal registered apps. */
    public static boolean isAppMenuSupported() {
        return !AppsRegistry.getInstance().getApps().isEmpty();
    }

    /**
     * The redesigned notification settings (system channels and sound) come with a later portal;
     * this program keeps its own sound rows.
     */
    public static boolean isAppNotificationsRedesignEnabled() {
        return false;
    }
}
