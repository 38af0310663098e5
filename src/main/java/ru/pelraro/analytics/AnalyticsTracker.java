package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * The program's analytics tracker: events are written to the program's log and go nowhere else.
 */
@LogConfig(logLevel = Level.D, logTag = "Analytics")
public class AnalyticsTracker {

    private static final Log log = Log.getLog(AnalyticsTracker.class);

    public static AnalyticsTracker from(Context context) {
        return Locator.from(context).locate(AnalyticsTracker.class);
    }

    public void logEvent(String name, Map<String, String> params) {
        log.i(name + " " + params);
    }

    /** The name some screens use for logEvent. */
    public void trackEvent(String name, Map<String, String> params) {
        logEvent(name, params);
    }

    /** A use case (an enum constant naming the step) with its value. */
    public void trackUseCase(Enum<?> useCase, String value) {
        log.i(useCase.name() + " " + value);
    }
}
