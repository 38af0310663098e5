package ru.pelraro.mailbox.cmd.server;

/**
 * Who asked for a request: the user's own action, or the program in the background.
 */
public enum RequestInitiator {
    MANUAL,
    BACKGROUND
}
