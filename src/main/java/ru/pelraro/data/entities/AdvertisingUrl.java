package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the advertising_url table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl {

    public static final String TABLE_NAME = "advertising_url";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
