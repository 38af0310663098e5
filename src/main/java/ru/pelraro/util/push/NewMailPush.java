package ru.pelraro.util.push;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored new-mail push notification, keyed by its id. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = NewMailPush.TABLE_NAME)
public class NewMailPush {

    public static final String TABLE_NAME = "new_mail_push";

    @DatabaseField(columnName = "_id", id = true)
    private String mId;
}
