package ru.pelraro.data.cmd.database.folders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.data.cmd.database.DatabaseCommand;
import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.FolderTypes;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Finds the archive folder of an account (the folder of type {@link FolderTypes#ARCHIVE}); the
 * answer's item is the folder, or null when the account has none.
 */
public class GetArchiveFolderIdDbCmd extends DatabaseCommand<String, MailBoxFolder, Integer> {

    public GetArchiveFolderIdDbCmd(Context context, String login) {
        super(context, MailBoxFolder.class, login);
    }

    @Override
    public DatabaseCommands.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        try {
            return new DatabaseCommands.CommonResponse<>(dao.queryBuilder().where()
                    .eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(getParams()))
                    .and().eq("folder_type", new SelectArg(FolderTypes.ARCHIVE)).query());
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
