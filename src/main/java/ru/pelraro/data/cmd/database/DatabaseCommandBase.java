package ru.pelraro.data.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;

/**
 * A command on the mail store, with the context it reaches the store through. Its result says
 * how many rows it dealt with.
 */
public abstract class DatabaseCommandBase<P, T, ID> extends Command<P, DatabaseCommandBase.Result<T, ID>> {

    private final Context mContext;

    public DatabaseCommandBase(Context context, P params) {
        super(params);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public static class Result<T, ID> {

        private final int mCount;

        public Result(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }
}
