package ru.pelraro.network;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * A command that talks to a server; its outcome is a CommandStatus.
 */
public abstract class NetworkCommand<P, R> extends Command<P, R> {

    public NetworkCommand(P params) {
        super(params);
    }

    public static boolean statusOK(CommandStatus<?> status) {
        return status instanceof CommandStatus.OK;
    }
}
