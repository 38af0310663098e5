package ru.pelraro.fragments.mailbox;

import java.util.Map;

/**
 * Receives the mail view's analytics events and tells which were already handled: the event's
 * name mapped to the mail id it was sent for.
 */
public interface AnalyticsEventListener {

    void onAnalyticsEvent(AnalyticEvent event, Map<String, String> params);

    Map<String, String> getHandledAnalyticsEvents();
}
