package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * A folder of an account whose new mail is not notified on this device: one row per account and
 * folder id.
 */
@DatabaseTable(tableName = LocalNotificationFilter.TABLE_NAME)
public class LocalNotificationFilter {

    public static final String TABLE_NAME = "local_notification_filter";

    public static final String COL_FOLDER_ID = "folder_id";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = OrmContentProvider.COL_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @DatabaseField(columnName = COL_FOLDER_ID, uniqueCombo = true)
    private String mFolderId;

    LocalNotificationFilter() {
    }

    public LocalNotificationFilter(String accountName, String folderId) {
        mAccountName = accountName;
        mFolderId = folderId;
    }
}
