/*
 * Starts a ThreadException, waits for it to end, and checks that the RuntimeException it throws
 * reaches that thread's own uncaught-exception handler.
 */
package ru.pelraro.ui.fragments.settings;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

public class ThreadExceptionTest {

    @Test
    public void crashTestThrowsOnItsOwnThread() throws InterruptedException {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        ThreadException thread = new ThreadException();
        // The handler has to be set before start, or an early throw would reach the default
        // handler instead.
        thread.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        thread.start();
        thread.join();
        assertTrue(crash.get() instanceof RuntimeException);
    }
}
