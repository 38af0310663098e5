package ru.pelraro.analytics;

import android.content.Context;

import ru.pelraro.utils.Locator;

/**
 * Where the program's analytics events are reached from.
 */
public class MailAppDependencies {

    private MailAppDependencies() {
    }

    public static MailAppAnalytics analytics(Context context) {
        return Locator.from(context).locate(MailAppAnalytics.class);
    }
}
