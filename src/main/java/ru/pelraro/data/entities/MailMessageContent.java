package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The body of a mail, under the mail's server id and account (the provider's
 * {@code /<account>/mail/<id>/body} route).
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent {

    public static final String TABLE_NAME = "mail_message_content";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = OrmContentProvider.COL_ID)
    private String mId;

    @DatabaseField(columnName = OrmContentProvider.COL_ACCOUNT)
    private String mAccountName;
}
