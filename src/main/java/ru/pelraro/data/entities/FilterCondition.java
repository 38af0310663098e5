package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the filter_condition table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = FilterCondition.TABLE_NAME)
public class FilterCondition {

    public static final String TABLE_NAME = "filter_condition";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
