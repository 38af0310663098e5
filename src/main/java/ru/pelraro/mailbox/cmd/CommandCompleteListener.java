package ru.pelraro.mailbox.cmd;

/**
 * The name fragments and access events use for an ExecutionListener.
 */
public interface CommandCompleteListener extends ExecutionListener {
}
