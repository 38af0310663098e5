/*
 * Runs through DatabaseCommand with the LocalNotificationFilter DAO and branches on shouldSet.
 * Setting reuses LoadLocalNotificationFiltersDbCmd.query to look for a row with the same login and
 * folder, and creates one only when none is found, so repeated sets leave a single row. Unsetting
 * builds one delete over both columns, so it removes every matching row at once.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.data.entities.LocalNotificationFilter;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Sets or unsets the local notification filter of an account's folder: setting stores it once,
 * unsetting deletes it. The count is the number of rows added or deleted.
 */
public class ChangeLocalNotificationFilterDbCmd
        extends DatabaseCommand<ChangeLocalNotificationFilterDbCmd.Params, LocalNotificationFilter, Integer> {

    public ChangeLocalNotificationFilterDbCmd(Context context, Params params) {
        super(context, LocalNotificationFilter.class, params);
    }

    @Override
    public DatabaseCommands.CommonResponse<LocalNotificationFilter, Integer> request(Dao<LocalNotificationFilter, Integer> dao) {
        Params params = getParams();
        try {
            if (params.shouldSet) {
                // A row that is already there gives count 0, which tells the caller nothing was
                // added.
                if (!LoadLocalNotificationFiltersDbCmd.query(dao, params.login, params.folderId).isEmpty()) {
                    return new DatabaseCommands.CommonResponse<>(0);
                }
                // The count is the number of rows dao.create reports as inserted.
                return new DatabaseCommands.CommonResponse<>(dao.create(new LocalNotificationFilter(params.login, params.folderId)));
            }
            DeleteBuilder<LocalNotificationFilter, Integer> delete = dao.deleteBuilder();
            // SelectArg binds login and folder id as query arguments instead of writing them into
            // the SQL text.
            delete.where().eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(params.login))
                    .and().eq(LocalNotificationFilter.COL_FOLDER_ID, new SelectArg(params.folderId));
            return new DatabaseCommands.CommonResponse<>(delete.delete());
        } catch (SQLException e) {
            // An SQL error in either branch comes back as a failed answer and is not thrown.
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }

    public static class Params {

        private final String login;
        private final String folderId;
        private final boolean shouldSet;

        public Params(String login, String folderId, boolean shouldSet) {
            this.login = login;
            this.folderId = folderId;
            this.shouldSet = shouldSet;
        }
    }
}
