package ru.pelraro.arbiter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.CodeExecutor;

/**
 * A CodeExecutor backed by a thread pool. Code handed to it from one of its own threads runs at
 * once on that thread, so a command group running here can wait for a member that picked the same
 * executor without blocking itself.
 */
public class PoolCodeExecutor implements CodeExecutor {

    private static final ThreadLocal<PoolCodeExecutor> OWNER = new ThreadLocal<>();

    private final ExecutorService service;

    private PoolCodeExecutor(final String name, int threads) {
        final ThreadFactory names = new NamedThreadFactory(name);
        ThreadFactory owned = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable code) {
                return names.newThread(new Runnable() {
                    @Override
                    public void run() {
                        OWNER.set(PoolCodeExecutor.this);
                        code.run();
                    }
                });
            }
        };
        service = threads == 1 ? Executors.newSingleThreadExecutor(owned) : Executors.newFixedThreadPool(threads, owned);
    }

    /** One thread: code runs in the order it was handed in. */
    public static PoolCodeExecutor singleThread(String name) {
        return new PoolCodeExecutor(name, 1);
    }

    public static PoolCodeExecutor pool(String name, int threads) {
        return new PoolCodeExecutor(name, threads);
    }

    @Override
    public void execute(Runnable code) {
        if (OWNER.get() == this) {
            code.run();
        } else {
            service.execute(code);
        }
    }

    /** Drops the code not started and waits a while for the code running. */
    void shutdown() {
        service.shutdownNow();
        try {
            service.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
