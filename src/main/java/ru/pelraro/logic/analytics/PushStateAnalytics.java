package ru.pelraro.logic.analytics;

import java.util.Collections;

import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Reports the user turning pushes on or off.
 */
public class PushStateAnalytics {

    private final AnalyticsTracker tracker;

    public PushStateAnalytics(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    public void onPushEnabled() {
        tracker.logEvent("Push_Enabled", Collections.<String, String>emptyMap());
    }

    public void onPushDisabled() {
        tracker.logEvent("Push_Disabled", Collections.<String, String>emptyMap());
    }
}
