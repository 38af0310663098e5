package ru.pelraro.mailbox.cmd;

/**
 * The name fragments use for a CompletionObserver.
 */
public abstract class CommandCallback<T> extends CompletionObserver<T> {
}
