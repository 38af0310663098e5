package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * The context given when no screen is attached: events for it are not sent.
 */
public class NullAnalyticsContext extends ContextWrapper {

    public NullAnalyticsContext() {
        super(null);
    }
}
