package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.SystemClock;

import ru.pelraro.utils.Locator;

/**
 * Timers of long user actions; the send timer runs from the send tap until the send service
 * reports the mail sent (elapsed time in ms, or -1 when not started).
 */
public class ProgressRunner {
    private final Timer sendTimer = new Timer();

    public static ProgressRunner from(Context context) {
        return Locator.from(context).locate(ProgressRunner.class);
    }

    public Timer sendTimer() {
        return sendTimer;
    }

    public static class Timer {
        private long startedAt = -1;

        public void start() {
            startedAt = SystemClock.elapsedRealtime();
        }

        public long stop() {
            long elapsed = startedAt < 0 ? -1 : SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
            return elapsed;
        }
    }
}
