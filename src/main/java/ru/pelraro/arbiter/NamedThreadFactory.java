package ru.pelraro.arbiter;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named "<name>-<n>", so they show up by purpose and never keep the process alive.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable code) {
        Thread thread = new Thread(code, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
