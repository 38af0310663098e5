package ru.pelraro.mailbox.cmd;

/**
 * A running request that the user can stop.
 */
public interface ScaleRequest {

    void cancel();
}
