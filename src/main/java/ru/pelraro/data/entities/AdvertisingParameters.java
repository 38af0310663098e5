package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The parameters the ads were last loaded with: how long they live (seconds) and when they were
 * refreshed (milliseconds since the epoch).
 */
@DatabaseTable(tableName = AdvertisingParameters.TABLE_NAME)
public class AdvertisingParameters {

    public static final String TABLE_NAME = "advertising_parameters";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "ttl")
    private long mTtl;

    @DatabaseField(columnName = "last_refresh")
    private long mLastRefresh;

    AdvertisingParameters() {
    }

    public AdvertisingParameters(long ttl, long lastRefresh) {
        mTtl = ttl;
        mLastRefresh = lastRefresh;
    }

    public long getTtl() {
        return mTtl;
    }

    public long getLastRefresh() {
        return mLastRefresh;
    }
}
