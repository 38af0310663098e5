package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the mail_thread table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = MailThread.TABLE_NAME)
public class MailThread {

    public static final String TABLE_NAME = "mail_thread";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
