package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * Outcomes of mail requests beyond the common ones.
 */
public final class MailCommandStatus {

    private MailCommandStatus() {
    }

    /** The server no longer has the attachment (or its mail); the data is the attachment's id. */
    public static class ERROR_ATTACH_NOT_FOUND<T> extends CommandStatus.ERROR<T> {
        public ERROR_ATTACH_NOT_FOUND(T data) {
            super(data);
        }
    }

    /** The mail is not on the server (deleted or moved away). */
    public static class NO_MSG<T> extends CommandStatus.ERROR<T> {
        public NO_MSG(T data) {
            super(data);
        }
    }
}
