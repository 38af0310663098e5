package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An attachment of a mail, keyed by its server id. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach {

    public static final String TABLE_NAME = "attach";

    @DatabaseField(columnName = "_id", id = true)
    private String mId;
}
