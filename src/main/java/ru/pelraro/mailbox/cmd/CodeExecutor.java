package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Executor;

/**
 * Where a command's code runs: a thread pool, one named thread, or the calling thread.
 */
public interface CodeExecutor extends Executor {
}
