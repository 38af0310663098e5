package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.data.cmd.database.DatabaseCommands;

/**
 * Whether a database command's answer is a success.
 */
public final class DatabaseCommandStatus {

    private DatabaseCommandStatus() {
    }

    public static boolean statusOK(Object result) {
        return result instanceof DatabaseCommands.CommonResponse && !((DatabaseCommands.CommonResponse<?, ?>) result).isFailed();
    }
}
