package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.IOException;
import java.sql.SQLException;

import ru.pelraro.data.cache.MailDataCache;
import ru.pelraro.data.entities.MailMessage;

/**
 * Drops from the mail cache the mails of the accounts other than the given one, found by their row
 * ids in the store. The count is the number of mails dropped.
 */
public class TrimCacheCommand extends DatabaseCommand<String, MailMessage, Integer> {

    private final MailDataCache mDataCache;

    public TrimCacheCommand(Context context, MailDataCache dataCache, String login) {
        super(context, MailMessage.class, login);
        mDataCache = dataCache;
    }

    @Override
    public DatabaseCommands.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        int dropped = 0;
        try (GenericRawResults<String[]> rows = dao.queryRaw(
                "SELECT _id FROM " + MailMessage.TABLE_NAME + " WHERE account IS NOT ?", getParams())) {
            for (String[] row : rows) {
                if (mDataCache.getMessagesCache().remove(Integer.valueOf(row[0])) != null) {
                    dropped++;
                }
            }
        } catch (SQLException | IOException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
        return new DatabaseCommands.CommonResponse<>(dropped);
    }
}
