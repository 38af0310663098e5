package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the ads_statistic table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = AdsStatistic.TABLE_NAME)
public class AdsStatistic {

    public static final String TABLE_NAME = "ads_statistic";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
