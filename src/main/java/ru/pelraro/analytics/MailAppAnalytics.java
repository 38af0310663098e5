package ru.pelraro.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's analytics events, each logged through the AnalyticsTracker.
 */
public class MailAppAnalytics {

    private final AnalyticsTracker tracker;

    public MailAppAnalytics(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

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
}
