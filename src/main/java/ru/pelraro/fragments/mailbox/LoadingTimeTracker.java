/*
 * One lazily created instance, shared by the whole process, holds a Timer for each step of opening
 * a mail. Callers start a step's timer where the step begins and stop it where it ends, and stop
 * writes the elapsed milliseconds to the debug log.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.SystemClock;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Times the steps of opening a mail (open, content load, HTML preparation, rendering) and logs
 * each step's duration when it stops.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadingTimeTracker")
public class LoadingTimeTracker {

    private static final Log LOG = Log.getLog(LoadingTimeTracker.class);
    private static LoadingTimeTracker instance;

    private final Timer messageOpen = new Timer("message open");
    private final Timer contentLoading = new Timer("content loading");
    private final Timer htmlPreparation = new Timer("html preparation");
    private final Timer htmlRendering = new Timer("html rendering");

    /**
     * Synchronized so that two threads calling at once still share a single instance.
     */
    public static synchronized LoadingTimeTracker from(Context context) {
        if (instance == null) {
            instance = new LoadingTimeTracker();
        }
        return instance;
    }

    public Timer messageOpenTimer() {
        return messageOpen;
    }

    public Timer contentLoadingTimer() {
        return contentLoading;
    }

    public Timer htmlPreparationTimer() {
        return htmlPreparation;
    }

    public Timer htmlRenderingTimer() {
        return htmlRendering;
    }

    /**
     * One step: start marks its beginning; stop logs the time since then, once.
     */
    public static class Timer {
        private final String name;
        /**
         * -1 means not running; elapsedRealtime is never negative, so any real start is at least
         * 0.
         */
        private long startedAt = -1;

        Timer(String name) {
            this.name = name;
        }

        public void start() {
            startedAt = SystemClock.elapsedRealtime();
        }

        public void stop() {
            // A stop without a start, or a second stop, logs nothing. A repeated start measures
            // from the later call. For example, a start at 1000 and a stop at 1250 log "message
            // open took 250 ms".
            if (startedAt >= 0) {
                LOG.d(name + " took " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
                startedAt = -1;
            }
        }
    }
}
