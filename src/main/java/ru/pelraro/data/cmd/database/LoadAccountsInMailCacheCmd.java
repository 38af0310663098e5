package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * Reads every stored profile. The DAO hands what it reads to its object cache, which the data
 * manager sets to its UI cache, and so the profiles reach the mail cache.
 */
public class LoadAccountsInMailCacheCmd extends DatabaseCommand<Void, MailboxProfile, String> {

    public LoadAccountsInMailCacheCmd(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @Override
    public DatabaseCommands.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        try {
            return new DatabaseCommands.CommonResponse<>(dao.queryForAll());
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
