package ru.pelraro.data.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * A command on the mail store, with the context it reaches the store through, run on the
 * "DATABASE" executor. Its answer says what rows it dealt with.
 */
public abstract class DatabaseCommandBase<P, T, ID> extends Command<P, DatabaseCommands.CommonResponse<T, ID>> {

    private final Context mContext;

    public DatabaseCommandBase(Context context, P params) {
        super(params);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
        return selector.getExecutor("DATABASE");
    }

    /**
     * An answer that only counts rows.
     */
    public static class Result<T, ID> extends DatabaseCommands.CommonResponse<T, ID> {

        public Result(int count) {
            super(count);
        }
    }
}
