package ru.pelraro.util.reporter;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Reports errors the program noticed but survived; reports are written to the program's log.
 */
@LogConfig(logLevel = Level.D, logTag = "ErrorReporter")
public class ErrorReporter {

    private static final Log log = Log.getLog(ErrorReporter.class);

    public static ErrorReporter from(Context context) {
        return Locator.from(context).locate(ErrorReporter.class);
    }

    public void report(String message, ReportExtras extras) {
        log.e(message + " " + extras);
    }
}
