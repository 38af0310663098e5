package ru.pelraro.mailbox.cmd;

/**
 * Hands a command the executor it asks for by name ("DATABASE", ...) or the default one.
 */
public interface ExecutorSelector {

    CodeExecutor getExecutor(String name);

    CodeExecutor getDefaultExecutor();
}
