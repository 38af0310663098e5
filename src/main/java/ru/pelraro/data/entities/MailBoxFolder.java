package ru.pelraro.data.entities;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import park.hotm.email.app.R;
import ru.pelraro.logic.content.VirtualFoldersContainer;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * A mail folder of an account. The row key is generated; the folder id is the server's, so the
 * same id (0 is the inbox) can stand in several accounts. Folders sort by their index.
 */
@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder implements Comparable<MailBoxFolder>, Serializable {

    private static final long serialVersionUID = 1L;
    public static final String TABLE_NAME = "folder";
    /** The outbox: mails waiting to be sent (a guessed id beside the other system folders). */
    public static final long OUTBOX = 500003L;
    /** Meta-thread folders (mails grouped by category) have ids from here, below META_FOLDER_END. */
    public static final long META_FOLDER_START = 500100L;
    static final long META_FOLDER_END = 500200L;

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = OrmContentProvider.COL_ID)
    private Long mId;

    @DatabaseField(columnName = OrmContentProvider.COL_ACCOUNT)
    private String mAccountName;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "unread_count")
    private int mUnreadCount;

    @DatabaseField(columnName = "folder_index")
    private int mIndex;

    @DatabaseField(columnName = "collector_id")
    private long mCollectorId;

    @DatabaseField(columnName = "access_restricted")
    private boolean mAccessRestricted;

    /** The server's kind of the folder (FolderTypes names the kinds); null for an ordinary one. */
    @DatabaseField(columnName = "folder_type")
    private String mType;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getName() {
        return mName;
    }

    /** The name to show: the inbox without a name of its own is called so. */
    public String getName(Context context) {
        return TextUtils.isEmpty(mName) && Long.valueOf(0L).equals(mId) ? context.getString(R.string.mailbox_incoming) : mName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setAccessRestricted(boolean accessRestricted) {
        mAccessRestricted = accessRestricted;
    }

    public static boolean isMetaFolder(long folderId) {
        return folderId >= META_FOLDER_START && folderId < META_FOLDER_END;
    }

    public static boolean isVirtual(long folderId) {
        return VirtualFoldersContainer.isVirtualFolderId(folderId);
    }

    public static boolean isOutbox(long folderId) {
        return folderId == OUTBOX;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getUnreadMessagesCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getIndex() {
        return mIndex;
    }

    public long getCollectorId() {
        return mCollectorId;
    }

    public boolean isAccessRestricted() {
        return mAccessRestricted;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public int compareTo(MailBoxFolder another) {
        return Integer.compare(mIndex, another.mIndex);
    }

    /** Whether the folder's mails may be grouped in threads: not in the outbox or a virtual folder. */
    public static boolean isThreadEnabled(long folderId) {
        return !isOutbox(folderId) && !isVirtual(folderId);
    }
}
