package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the mail_thread_representation table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = MailThreadRepresentation.TABLE_NAME)
public class MailThreadRepresentation {

    public static final String TABLE_NAME = "mail_thread_representation";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
