/*
 * Runs through DatabaseCommand with the folder DAO. The folder is both the parameter and the row
 * written, and the answer's count is the number of rows dao.update reports, which is 0 when no row
 * has the folder's id.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * Writes a changed folder over its stored row (found by the row id).
 */
public class UpdateFolderCommand extends DatabaseCommand<MailBoxFolder, MailBoxFolder, Integer> {

    public UpdateFolderCommand(Context context, MailBoxFolder folder) {
        super(context, MailBoxFolder.class, folder);
    }

    @Override
    public DatabaseCommands.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        try {
            return new DatabaseCommands.CommonResponse<>(dao.update(getParams()));
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
