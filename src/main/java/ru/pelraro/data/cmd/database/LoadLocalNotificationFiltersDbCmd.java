/*
 * The lookup sits in a static, package-private query so ChangeLocalNotificationFilterDbCmd can run
 * the same login-and-folder match on its own DAO before it creates a filter. request only wraps
 * that list in a CommonResponse, whose count is the list's size.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.data.entities.LocalNotificationFilter;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Reads the local notification filters of an account's folder.
 */
public class LoadLocalNotificationFiltersDbCmd
        extends DatabaseCommand<LoadLocalNotificationFiltersDbCmd.Params, LocalNotificationFilter, Integer> {

    public LoadLocalNotificationFiltersDbCmd(Context context, Params params) {
        super(context, LocalNotificationFilter.class, params);
    }

    /**
     * Throws the SQL error to its caller; both callers turn it into a failed answer.
     */
    static List<LocalNotificationFilter> query(Dao<LocalNotificationFilter, Integer> dao, String login, String folderId)
            throws SQLException {
        // An account with no filter on that folder gives an empty list, not null.
        return dao.queryBuilder().where().eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(login))
                .and().eq(LocalNotificationFilter.COL_FOLDER_ID, new SelectArg(folderId)).query();
    }

    @Override
    public DatabaseCommands.CommonResponse<LocalNotificationFilter, Integer> request(Dao<LocalNotificationFilter, Integer> dao) {
        try {
            return new DatabaseCommands.CommonResponse<>(query(dao, getParams().login, getParams().folderId));
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }

    public static class Params {

        private final String login;
        private final String folderId;

        public Params(String login, String folderId) {
            this.login = login;
            this.folderId = folderId;
        }
    }
}
