/*
 * Runs a Callable on one background thread named "SafeAsync" and hands any Throwable to an
 * optional handler on the main thread of the given context. with() binds an instance to the main
 * looper, call() wraps the work in a Task, onError() sets the handler, and execute() queues the
 * task. The work's return value is discarded. Tasks from every instance run one at a time, in the
 * order they were queued.
 */
package ru.pelraro.ui.fragments.utils;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.arbiter.NamedThreadFactory;
import ru.pelraro.utils.safeutils.SafeFunction;

/**
 * Runs work off the main thread where a failure must not break the caller:
 * {@code with(ctx).call(work).onError(handler).execute()}. A Throwable from the work goes to the
 * error handler on the main thread; without a handler it is dropped.
 */
public class SafeAsync {

    /**
     * Static and single-threaded: every SafeAsync shares this thread, so tasks never run in
     * parallel and one slow task delays the rest.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("SafeAsync"));

    private final Handler mainHandler;

    private SafeAsync(Context context) {
        // Uses the main looper, so errors reach the UI thread whichever thread called with().
        mainHandler = new Handler(context.getMainLooper());
    }

    public static SafeAsync with(Context context) {
        return new SafeAsync(context);
    }

    public <T> Task<T> call(Callable<T> work) {
        return new Task<>(work);
    }

    public class Task<T> {

        private final Callable<T> work;
        private SafeFunction<Throwable, ?> errorHandler;

        private Task(Callable<T> work) {
            this.work = work;
        }

        public Task<T> onError(SafeFunction<Throwable, ?> errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public void execute() {
            // Captured when execute() runs, so calling onError on the same task later does not
            // affect the run already queued.
            final SafeFunction<Throwable, ?> handler = errorHandler;
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The result is ignored; only failure is reported.
                        work.call();
                    } catch (final Throwable error) {
                        if (handler != null) {
                            // Posted to the main thread so the handler may touch views.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.call(error);
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
