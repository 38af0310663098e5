package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Reads the folders of an account in their order. Like every read, it fills the DAO's object
 * cache, through which the folders reach the mail cache.
 */
public class LoadFolders extends DatabaseCommand<String, MailBoxFolder, Integer> {

    public LoadFolders(Context context, String login) {
        super(context, MailBoxFolder.class, login);
    }

    @Override
    public DatabaseCommands.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        try {
            return new DatabaseCommands.CommonResponse<>(dao.queryBuilder().orderBy("folder_index", true)
                    .where().eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(getParams())).query());
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
