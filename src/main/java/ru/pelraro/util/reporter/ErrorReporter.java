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

    /** The reporter of the code with this tag, which builds its reports with send. */
    public static Tagged create(Context context, String tag) {
        return new Tagged(from(context), tag);
    }

    public static class Tagged {
        private final ErrorReporter reporter;
        private final String tag;

        Tagged(ErrorReporter reporter, String tag) {
            this.reporter = reporter;
            this.tag = tag;
        }

        /** Sends a report with this message once the builder has added its details. */
        public void send(String message, ReportBuilder builder) {
            ru.pelraro.util.reporter.details.report.ErrorReport report =
                    new ru.pelraro.util.reporter.details.report.ErrorReport(tag, message);
            builder.build(report);
            log.e(report.toString());
        }
    }

    public interface ReportBuilder {
        void build(ru.pelraro.util.reporter.details.report.ErrorReport report);
    }

    public void report(String message, ReportExtras extras) {
        log.e(message + " " + extras);
    }
}
