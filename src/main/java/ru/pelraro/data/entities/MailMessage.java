package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * A mail: its server id, its account and the folder it lies in (the provider's
 * {@code /<account>/folder/<id>} route lists a folder's mails by that column).
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements MailListItem<String> {

    public static final String TABLE_NAME = "mail_message";

    public static final String COL_NAME_FOLDER = "folder";

    public static final String COL_NAME_THREAD = "thread_id";

    public static final String COL_NAME_SUBJECT = "subject";

    public static final String COL_NAME_UNREAD = "unread";

    /** The transaction category's analytics name (MailItemTransactionCategory#toString). */
    public static final String COL_NAME_CATEGORY = "category";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = OrmContentProvider.COL_ID)
    private String mId;

    @DatabaseField(columnName = OrmContentProvider.COL_ACCOUNT)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_FOLDER)
    private long mFolderId;

    @DatabaseField(columnName = COL_NAME_THREAD)
    private String mThreadId;

    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_UNREAD)
    private boolean mUnread;

    @DatabaseField(columnName = COL_NAME_CATEGORY)
    private String mCategory;

    public String getId() {
        return mId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getSubject() {
        return mSubject;
    }

    public boolean isUnread() {
        return mUnread;
    }
}
