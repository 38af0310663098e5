package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * A mail: its server id, its account and the folder it lies in (the provider's
 * {@code /<account>/folder/<id>} route lists a folder's mails by that column).
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage {

    public static final String TABLE_NAME = "mail_message";

    public static final String COL_NAME_FOLDER = "folder";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = OrmContentProvider.COL_ID)
    private String mId;

    @DatabaseField(columnName = OrmContentProvider.COL_ACCOUNT)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_FOLDER)
    private long mFolderId;

    public String getAccountName() {
        return mAccountName;
    }
}
