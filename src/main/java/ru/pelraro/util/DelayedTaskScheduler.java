package ru.pelraro.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay, unless it is cancelled before.
 */
public class DelayedTaskScheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public Task schedule(long delayMillis, Runnable runnable) {
        Task task = new Task(runnable);
        handler.postDelayed(task.runnable, delayMillis);
        return task;
    }

    public class Task {
        private final Runnable runnable;

        Task(Runnable runnable) {
            this.runnable = runnable;
        }

        public void cancel() {
            handler.removeCallbacks(runnable);
        }
    }
}
