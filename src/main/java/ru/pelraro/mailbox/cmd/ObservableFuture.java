/*
 * Records the single outcome of one command run and passes it to observers and to a thread waiting
 * in getOrThrow(). Command calls setResult, setError or setCancelled, and finish() accepts only
 * the first of these. Each registration goes to dispatch(), which snapshots the outcome and posts
 * the matching callback to that observer's scheduler. A latch released at finish lets getOrThrow()
 * block until the outcome exists. cancel() goes back to the command, which then calls setCancelled
 * here.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * The pending outcome of one command run. Observers are called on the scheduler they name, once:
 * with the result, the error the command threw, or the cancellation. An observer added after the
 * outcome is known is still called.
 */
public class ObservableFuture<T> implements ScaleRequest {

    public interface Observer<T> {

        void onDone(T result);

        void onError(Throwable error);

        void onCancelled();
    }

    /**
     * RUNNING is the only state that changes; once finish() sets any other state it stays.
     */
    private enum State { RUNNING, DONE, FAILED, CANCELLED }

    private final Command<?, T> command;
    private final CountDownLatch finished = new CountDownLatch(1);
    private final List<Registration<T>> observers = new ArrayList<>();
    private State state = State.RUNNING;
    private T result;
    private Throwable error;

    ObservableFuture(Command<?, T> command) {
        this.command = command;
    }

    /**
     * Under the lock, a running future only queues the registration, and finish() dispatches it
     * later. A finished future is dispatched at once, outside the lock. Either way each observer
     * is called exactly once.
     */
    public ObservableFuture<T> observe(Scheduler scheduler, Observer<? super T> observer) {
        Registration<T> registration = new Registration<>(scheduler, observer);
        synchronized (this) {
            if (state == State.RUNNING) {
                observers.add(registration);
                return this;
            }
        }
        dispatch(registration);
        return this;
    }

    /**
     * Waits for the command. A failed command throws ExecutionException with its error, a
     * cancelled one ExecutionException with a CancellationException.
     */
    public T getOrThrow() throws InterruptedException, ExecutionException {
        // The state check skips the latch once an outcome exists. Otherwise await() blocks until
        // finish() counts down, and it can throw InterruptedException, which CommandGroup answers
        // by cancelling the command.
        if (!isDone()) {
            finished.await();
        }
        synchronized (this) {
            switch (state) {
                case DONE:
                    return result;
                case FAILED:
                    throw new ExecutionException(error);
                default:
                    throw new ExecutionException(new CancellationException("Command cancelled"));
            }
        }
    }

    public synchronized boolean isDone() {
        return state != State.RUNNING;
    }

    @Override
    public void cancel() {
        command.cancel();
    }

    void setResult(T value) {
        finish(State.DONE, value, null);
    }

    void setError(Throwable throwable) {
        finish(State.FAILED, null, throwable);
    }

    void setCancelled() {
        finish(State.CANCELLED, null, null);
    }

    private void finish(State outcome, T value, Throwable throwable) {
        List<Registration<T>> toNotify;
        synchronized (this) {
            // A second outcome is ignored, so the first call wins. For example, setCancelled()
            // after setResult() changes nothing, and getOrThrow() still returns the result.
            if (state != State.RUNNING) {
                return;
            }
            state = outcome;
            result = value;
            error = throwable;
            // Observers are copied and cleared inside the lock but dispatched outside it, so a
            // scheduler that runs code at once does not call observers while the lock is held.
            toNotify = new ArrayList<>(observers);
            observers.clear();
        }
        for (Registration<T> registration : toNotify) {
            dispatch(registration);
        }
        // released after the observers are scheduled, so a caller of getOrThrow finds them queued
        finished.countDown();
    }

    private void dispatch(final Registration<T> registration) {
        final State outcome;
        final T value;
        final Throwable throwable;
        synchronized (this) {
            outcome = state;
            value = result;
            throwable = error;
        }
        registration.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (outcome == State.DONE) {
                    registration.observer.onDone(value);
                } else if (outcome == State.FAILED) {
                    registration.observer.onError(throwable);
                } else {
                    registration.observer.onCancelled();
                }
            }
        });
    }

    private static class Registration<T> {
        final Scheduler scheduler;
        final Observer<? super T> observer;

        Registration(Scheduler scheduler, Observer<? super T> observer) {
            this.scheduler = scheduler;
            this.observer = observer;
        }
    }
}
