package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Executor;

/**
 * The thread on which an observer of an ObservableFuture is called.
 */
public interface Scheduler extends Executor {
}
