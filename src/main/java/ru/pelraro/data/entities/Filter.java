package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mail filter; its table name is the one the filter observers listen for. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter {

    public static final String TABLE_NAME = "filters_table";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
