package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.CommandStatus;

public final class CommandStatusHelper {

    private CommandStatusHelper() {
    }

    /** True for an OK status; anything else, null included, is false. */
    public static boolean statusOK(Object result) {
        return result instanceof CommandStatus.OK;
    }
}
