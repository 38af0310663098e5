package ru.pelraro.mailbox.cmd;

import java.util.concurrent.RejectedExecutionException;

/**
 * One unit of work with parameters P and result R. execute() asks selectCodeExecutor for the
 * executor to run on, runs onExecute there, keeps its result for getResult() and reports the
 * outcome through the returned ObservableFuture.
 */
public abstract class Command<P, R> {

    private final P params;
    private volatile R result;
    private volatile boolean cancelled;
    private volatile ObservableFuture<R> future;
    private volatile Thread runner;

    public Command(P params) {
        this.params = params;
    }

    public P getParams() {
        return params;
    }

    public R getResult() {
        return result;
    }

    protected void setResult(R result) {
        this.result = result;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the command cancelled, interrupts it if it is running and tells the observers. A
     * command cancelled before it starts never runs onExecute.
     */
    public void cancel() {
        cancelled = true;
        Thread thread = runner;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        ObservableFuture<R> current = future;
        if (current != null) {
            current.setCancelled();
        }
    }

    protected abstract R onExecute(ExecutorSelector selector);

    protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
        return selector.getDefaultExecutor();
    }

    public ObservableFuture<R> execute(final ExecutorSelector selector) {
        final ObservableFuture<R> pending = new ObservableFuture<>(this);
        future = pending;
        if (cancelled) {
            pending.setCancelled();
            return pending;
        }
        try {
            selectCodeExecutor(selector).execute(new Runnable() {
                @Override
                public void run() {
                    runIn(selector, pending);
                }
            });
        } catch (RejectedExecutionException e) {
            pending.setError(e);
        }
        return pending;
    }

    private void runIn(ExecutorSelector selector, ObservableFuture<R> pending) {
        if (cancelled) {
            pending.setCancelled();
            return;
        }
        Thread previous = runner;
        runner = Thread.currentThread();
        try {
            R value = onExecute(selector);
            setResult(value);
            if (cancelled) {
                pending.setCancelled();
            } else {
                pending.setResult(value);
            }
        } catch (RuntimeException | Error e) {
            pending.setError(e);
        } finally {
            runner = previous;
            if (cancelled) {
                // the interrupt from cancel() must not leak to the next task of a pooled thread
                Thread.interrupted();
            }
        }
    }
}
