package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the attach_link table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink {

    public static final String TABLE_NAME = "attach_link";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
