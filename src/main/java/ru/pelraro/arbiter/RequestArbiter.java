/*
 * Wraps every executor it inherits so each piece of code handed to one adds one to a shared
 * counter, and takes one off when that code finishes or when handing it over throws.
 * hasActiveRequests reads that counter, so it is true while any counted code is queued or running.
 */
package ru.pelraro.arbiter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.cmd.CodeExecutor;

/**
 * The program's shared executors (MailApplication registers one with the Locator). It counts the
 * code handed to its executors that has not finished yet, for hasActiveRequests().
 */
public class RequestArbiter extends PooledExecutorSelector {

    private final AtomicInteger active = new AtomicInteger();

    public RequestArbiter() {
        super("Arbiter");
    }

    @Override
    public CodeExecutor getExecutor(String name) {
        // Each call makes a new wrapper, but all wrappers share the one counter.
        return counting(super.getExecutor(name));
    }

    @Override
    public CodeExecutor getDefaultExecutor() {
        return counting(super.getDefaultExecutor());
    }

    public boolean hasActiveRequests() {
        return active.get() > 0;
    }

    private CodeExecutor counting(final CodeExecutor executor) {
        return new CodeExecutor() {
            @Override
            public void execute(final Runnable code) {
                active.incrementAndGet();
                // The flag makes sure the count is taken off once only, whether by the finished
                // code or by the catch when execute throws.
                final AtomicBoolean counted = new AtomicBoolean(true);
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                code.run();
                            } finally {
                                if (counted.compareAndSet(true, false)) {
                                    active.decrementAndGet();
                                }
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    if (counted.compareAndSet(true, false)) {
                        active.decrementAndGet();
                    }
                    throw e;
                }
            }
        };
    }
}
