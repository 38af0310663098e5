package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.entities.AdvertisingParameters;

/**
 * Deletes the stored ads parameters, so the ads load afresh (the data manager runs it when the
 * account changes). The count is the number of rows deleted.
 */
public class ClearAdsParametersCommand extends DatabaseCommand<Void, AdvertisingParameters, Integer> {

    public ClearAdsParametersCommand(Context context) {
        super(context, AdvertisingParameters.class, null);
    }

    @Override
    public DatabaseCommands.CommonResponse<AdvertisingParameters, Integer> request(Dao<AdvertisingParameters, Integer> dao) {
        try {
            return new DatabaseCommands.CommonResponse<>(dao.deleteBuilder().delete());
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
