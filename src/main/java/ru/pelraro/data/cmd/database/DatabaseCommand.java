package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * A database command on one entity: it runs request with the mail store's DAO of that entity.
 */
public abstract class DatabaseCommand<P, T, ID> extends DatabaseCommandBase<P, T, ID> {

    private final Class<T> mEntityClass;

    public DatabaseCommand(Context context, Class<T> entityClass, P params) {
        super(context, params);
        mEntityClass = entityClass;
    }

    public abstract DatabaseCommands.CommonResponse<T, ID> request(Dao<T, ID> dao);

    @Override
    protected DatabaseCommands.CommonResponse<T, ID> onExecute(ExecutorSelector selector) {
        return request(MailContentProvider.<T, ID>getDao(getContext(), mEntityClass));
    }
}
