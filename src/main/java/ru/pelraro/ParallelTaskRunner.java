package ru.pelraro;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.util.log.Log;

/**
 * Runs the task meant for the connection's current quality (as the bandwidth sampler measured
 * it), or the default task when none is meant for it. The task runs at once, on the caller's
 * thread.
 */
public class ParallelTaskRunner<T> {

    private static final Log LOG = Log.getLog(ParallelTaskRunner.class);

    private final Callable<T> defaultTask;
    private final Map<ConnectionQuality, Callable<T>> tasks;

    private ParallelTaskRunner(Callable<T> defaultTask, Map<ConnectionQuality, Callable<T>> tasks) {
        this.defaultTask = defaultTask;
        this.tasks = tasks;
    }

    public T execute() {
        Callable<T> task = tasks.get(ConnectionClassManager.getInstance().getCurrentBandwidthQuality());
        try {
            return (task != null ? task : defaultTask).call();
        } catch (Exception e) {
            LOG.e("Task failed", e);
            return null;
        }
    }

    public static class Builder<T> {

        private Callable<T> defaultTask;
        private final Map<ConnectionQuality, Callable<T>> tasks = new EnumMap<>(ConnectionQuality.class);

        public Builder(Context context) {
        }

        public Builder<T> setDefaultTask(Callable<T> task) {
            defaultTask = task;
            return this;
        }

        public Builder<T> addTask(ConnectionQuality quality, Callable<T> task) {
            tasks.put(quality, task);
            return this;
        }

        public ParallelTaskRunner<T> build() {
            return new ParallelTaskRunner<>(defaultTask, tasks);
        }
    }
}
