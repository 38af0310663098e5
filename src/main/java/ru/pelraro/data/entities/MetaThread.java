package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the meta_thread table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = MetaThread.TABLE_NAME)
public class MetaThread {

    public static final String TABLE_NAME = "meta_thread";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
