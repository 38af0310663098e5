/*
 * Builds named analytics events and hands each one, with a map of string parameters, to the
 * AnalyticsTracker given at construction. Most events go through log, which pairs its varargs into
 * that map; logAccount builds its map directly, and the banner event passes an empty map.
 */
package ru.pelraro.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's analytics events, each logged through the AnalyticsTracker.
 */
public class MailAppAnalytics {

    /**
     * Every event of this class goes to this one tracker; the class keeps no other state.
     */
    private final AnalyticsTracker tracker;

    public MailAppAnalytics(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Parameters go in a LinkedHashMap so the tracker sees them in the order type, domain,
     * domain_type, theme; a null argument is stored as a null value.
     */
    public void logAccount(String accountType, String domain, String domainType, String theme) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", accountType);
        params.put("domain", domain);
        params.put("domain_type", domainType);
        params.put("theme", theme);
        tracker.logEvent("Account", params);
    }

    public void sendBannerTrackingRedirectFailedAnalytics() {
        tracker.logEvent("Banner_Tracking_Redirect_Failed", Collections.<String, String>emptyMap());
    }

    // settings screens

    public void settingsImapSentEvent(String domain, String value) {
        log("Settings_Imap_Save_Sent", "domain", domain, "value", value);
    }

    public void securityView() {
        log("Settings_Security_View");
    }

    public void sendSettingsNotificationsAnalyticEvent(String source) {
        log("Settings_Notifications_View", "source", source);
    }

    public void notificationsAction(String action) {
        log("Settings_Notifications_Action", "Action", action);
    }

    public void onPortalNotificationPreferenceShown(String appId, boolean active) {
        // The flag is sent as the text "true" or "false", since every parameter value is a string.
        log("Settings_Portal_Notifications_Shown", "app", appId, "active", String.valueOf(active));
    }

    public void onPortalNotificationPreferenceClicked(String appId) {
        log("Settings_Portal_Notifications_Clicked", "app", appId);
    }

    public void onInactivePortalNotificationPreferenceClicked(String appId) {
        log("Settings_Portal_Notifications_Inactive_Clicked", "app", appId);
    }

    public void onPortalNotificationPreferenceEnabled(String appId) {
        log("Settings_Portal_Notifications_Enabled", "app", appId);
    }

    public void onPortalNotificationPreferenceDisabled(String appId) {
        log("Settings_Portal_Notifications_Disabled", "app", appId);
    }

    /** An event with its parameters given as name, value, name, value... */
    private void log(String event, String... nameValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // Reads the arguments two at a time, name then value; with an odd count the last name has
        // no value and is dropped, e.g. three arguments give one parameter. No arguments give an
        // empty map, and a repeated name keeps its last value.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        tracker.logEvent(event, params);
    }
}
