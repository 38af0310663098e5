package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the attach_cloud table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud {

    public static final String TABLE_NAME = "attach_cloud";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
