/*
 * Maps one row of the mail_message table through ORMLite: the list-level facts of a mail, from its
 * ids and folder to its flags. The COL_NAME_ constants give other code the column names to query
 * by, and the class also serves as a MailListItem keyed by a String. As a Parcelable it is
 * flattened by writeToParcel and rebuilt by CREATOR, which must read the same fields in the same
 * order; booleans travel as single bytes and the category as its stored text.
 */
package ru.pelraro.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * A mail: its server id, its account and the folder it lies in (the provider's
 * {@code /<account>/folder/<id>} route lists a folder's mails by that column).
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements MailListItem<String>, Parcelable {

    public static final String TABLE_NAME = "mail_message";

    public static final String COL_NAME_FOLDER = "folder";

    public static final String COL_NAME_THREAD = "thread_id";

    public static final String COL_NAME_SUBJECT = "subject";

    public static final String COL_NAME_UNREAD = "unread";

    /** The transaction category's analytics name (MailItemTransactionCategory#toString). */
    public static final String COL_NAME_CATEGORY = "category";

    /**
     * Local row key the database assigns on insert; the server's id of the mail is kept separately
     * in mId.
     */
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

    @DatabaseField(columnName = "from_addr")
    private String mFrom;

    /**
     * Kept as a long; getDate hands it to Date as milliseconds, and getSendDate returns it raw.
     */
    @DatabaseField(columnName = "date")
    private long mDate;

    @DatabaseField(columnName = "flagged")
    private boolean mFlagged;

    @DatabaseField(columnName = "has_attach")
    private boolean mHasAttach;

    /**
     * Reads fields strictly in the order writeToParcel writes them; adding or moving a field on
     * one side without the other shifts every later read.
     */
    public static final Creator<MailMessage> CREATOR = new Creator<MailMessage>() {
        @Override
        public MailMessage createFromParcel(Parcel in) {
            MailMessage message = new MailMessage();
            message.mId = in.readString();
            message.mAccountName = in.readString();
            message.mFolderId = in.readLong();
            message.mThreadId = in.readString();
            message.mSubject = in.readString();
            // A byte of 1 means true and any other value false, matching the 1 or 0 that
            // writeToParcel writes.
            message.mUnread = in.readByte() == 1;
            message.mCategory = in.readString();
            message.mFrom = in.readString();
            message.mDate = in.readLong();
            message.mFlagged = in.readByte() == 1;
            message.mHasAttach = in.readByte() == 1;
            return message;
        }

        @Override
        public MailMessage[] newArray(int size) {
            return new MailMessage[size];
        }
    };

    public String getFrom() {
        return mFrom;
    }

    /**
     * Builds a fresh Date on each call, so changing the returned object leaves the stored value as
     * it was.
     */
    public Date getDate() {
        return new Date(mDate);
    }

    public long getSendDate() {
        return mDate;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    public boolean hasAttach() {
        return mHasAttach;
    }

    /**
     * A row with no category text maps to NO_CATEGORIES instead of being passed to from.
     */
    public MailItemTransactionCategory getTransactionCategory() {
        return mCategory == null ? MailItemTransactionCategory.NO_CATEGORIES : MailItemTransactionCategory.from(mCategory);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mAccountName);
        dest.writeLong(mFolderId);
        dest.writeString(mThreadId);
        dest.writeString(mSubject);
        dest.writeByte((byte) (mUnread ? 1 : 0));
        dest.writeString(mCategory);
        dest.writeString(mFrom);
        dest.writeLong(mDate);
        dest.writeByte((byte) (mFlagged ? 1 : 0));
        dest.writeByte((byte) (mHasAttach ? 1 : 0));
    }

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
