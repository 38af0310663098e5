/*
 * Sends one Launch event whose action parameter is the launching intent's action. It sends the
 * text "null" when the intent or its action is missing.
 */
package ru.pelraro.util;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;

import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Reports how the program was launched.
 */
public final class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void reportLaunch(Activity activity) {
        Intent intent = activity.getIntent();
        AnalyticsTracker.from(activity).trackEvent("Launch", Collections.singletonMap("action",
                String.valueOf(intent == null ? null : intent.getAction())));
    }
}
