/*
 * AppsRegistry: part of the portal kit stand-in (see ru.pelraro.portal.app.adapter.PortalAppInfo).
 */
package ru.pelraro.portalkit.apps;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.portal.app.adapter.PortalApp;

/** The portal apps known in this process, by id, in the order they were registered. */
public class AppsRegistry {

    private static final AppsRegistry INSTANCE = new AppsRegistry();

    private final Map<String, PortalApp> apps = new LinkedHashMap<>();

    public static AppsRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized Map<String, PortalApp> getApps() {
        return new LinkedHashMap<>(apps);
    }

    public synchronized void register(PortalApp app) {
        apps.put(app.getId(), app);
    }

    public synchronized void clear() {
        apps.clear();
    }
}
