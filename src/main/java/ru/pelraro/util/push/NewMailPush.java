/*
 * A stored new-mail push that ORMLite maps to the new_mail_push table and that also travels
 * between components as a Parcelable. ORMLite fills the private fields directly. CREATOR rebuilds
 * an instance by reading the same fields in the order writeToParcel writes them, so both sides
 * must change together.
 */
package ru.pelraro.util.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * A stored new-mail push notification, keyed by its id: the mail it announces (id, subject,
 * sender, time, category, attachments), where the mail lies (account, folder, thread) and whether
 * its thread holds more mails.
 */
@DatabaseTable(tableName = NewMailPush.TABLE_NAME)
public class NewMailPush implements Parcelable {

    public static final String TABLE_NAME = "new_mail_push";

    /**
     * The row's primary key (id = true), which is separate from the announced mail's id in
     * mail_id.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String mId;

    /**
     * Id of the announced mail, read through getMailMessageId; mId itself has no getter.
     */
    @DatabaseField(columnName = "mail_id")
    private String mMailMessageId;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "sender")
    private String mSender;

    @DatabaseField(columnName = "timestamp")
    private long mTimestamp;

    @DatabaseField(columnName = "category")
    private String mCategory;

    @DatabaseField(columnName = "has_attachments")
    private boolean mHasAttachments;

    @DatabaseField(columnName = "folder")
    private long mFolderId;

    @DatabaseField(columnName = "profile")
    private String mProfileId;

    @DatabaseField(columnName = "thread_id")
    private String mThreadId;

    @DatabaseField(columnName = "thread_multiple")
    private boolean mThreadHasMultipleMessages;

    public String getMailMessageId() {
        return mMailMessageId;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSender() {
        return mSender;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public MailItemTransactionCategory getMailCategory() {
        // A row with no stored category reads as NO_CATEGORIES, so null is never passed to from.
        return mCategory == null ? MailItemTransactionCategory.NO_CATEGORIES : MailItemTransactionCategory.from(mCategory);
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public boolean isThreadHasMultipleMessages() {
        return mThreadHasMultipleMessages;
    }

    public static final Creator<NewMailPush> CREATOR = new Creator<NewMailPush>() {
        @Override
        public NewMailPush createFromParcel(Parcel in) {
            // Each read mirrors a write in writeToParcel, field for field; adding a field or
            // reordering either side shifts every later read, e.g. swapping timestamp and category
            // would misread both.
            NewMailPush push = new NewMailPush();
            push.mId = in.readString();
            push.mMailMessageId = in.readString();
            push.mSubject = in.readString();
            push.mSender = in.readString();
            push.mTimestamp = in.readLong();
            push.mCategory = in.readString();
            // Booleans travel as one byte, 1 for true and 0 for false, as writeToParcel writes
            // them.
            push.mHasAttachments = in.readByte() == 1;
            push.mFolderId = in.readLong();
            push.mProfileId = in.readString();
            push.mThreadId = in.readString();
            push.mThreadHasMultipleMessages = in.readByte() == 1;
            return push;
        }

        @Override
        public NewMailPush[] newArray(int size) {
            // Parcelable requires this for arrays; the elements start as null.
            return new NewMailPush[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special content flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the format that createFromParcel reads back.
        dest.writeString(mId);
        dest.writeString(mMailMessageId);
        dest.writeString(mSubject);
        dest.writeString(mSender);
        dest.writeLong(mTimestamp);
        dest.writeString(mCategory);
        dest.writeByte((byte) (mHasAttachments ? 1 : 0));
        dest.writeLong(mFolderId);
        dest.writeString(mProfileId);
        dest.writeString(mThreadId);
        dest.writeByte((byte) (mThreadHasMultipleMessages ? 1 : 0));
    }
}
