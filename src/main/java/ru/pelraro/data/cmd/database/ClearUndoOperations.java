package ru.pelraro.data.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Clears the undo operations left from the last run (the data manager runs it at start-up). The
 * mail store keeps no undo operations: nothing in the program records one, so there is nothing to
 * clear and the count is 0.
 */
public class ClearUndoOperations extends DatabaseCommandBase<Void, Object, Object> {

    public ClearUndoOperations(Context context) {
        super(context, null);
    }

    @Override
    protected DatabaseCommands.CommonResponse<Object, Object> onExecute(ExecutorSelector selector) {
        return new DatabaseCommands.CommonResponse<>(0);
    }
}
