package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An attachment of a mail, keyed by its server id: its file name, size and MIME type.
 */
@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements ru.pelraro.mailbox.content.AttachInformation, ru.pelraro.fragments.adapter.AttachmentItem {

    public static final String TABLE_NAME = "attach";
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "_id", id = true)
    private String mId;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "size")
    private long mSize;

    @DatabaseField(columnName = "content_type")
    private String mContentType;

    public Attach() {
    }

    public Attach(String id, String name, long size, String contentType) {
        mId = id;
        mName = name;
        mSize = size;
        mContentType = contentType;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    @Override
    public String getFullName() {
        return mName;
    }

    /** The server id of the attachment. */
    @Override
    public String getUri() {
        return mId;
    }

    /** Whether the file comes with the mail as an attachment or is shown inside its body. */
    public enum Disposition {
        ATTACHMENT, INLINE
    }

    @DatabaseField(columnName = "disposition")
    private Disposition mDisposition = Disposition.ATTACHMENT;

    public Disposition getDisposition() {
        return mDisposition;
    }

    public void setDisposition(Disposition disposition) {
        mDisposition = disposition;
    }
}
