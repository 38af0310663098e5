package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tracking call still to be sent for an ad (such as its show): the address to call.
 */
@DatabaseTable(tableName = AdsStatistic.TABLE_NAME)
public class AdsStatistic {

    public static final String TABLE_NAME = "ads_statistic";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "url")
    private String mUrl;

    AdsStatistic() {
    }

    public AdsStatistic(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
