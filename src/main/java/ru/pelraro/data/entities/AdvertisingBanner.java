package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A banner of a stored banners content; an expired banner is to be loaded again.
 */
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
public class AdvertisingBanner {

    public static final String TABLE_NAME = "advertising_banner";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "content", foreign = true)
    private BannersContent mContent;

    @DatabaseField(columnName = "expired")
    private boolean mExpired;

    public void setExpired(boolean expired) {
        mExpired = expired;
    }
}
