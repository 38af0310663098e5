package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * A row of the attach_link table of the mail store: a file of a mail kept behind a link.
 */
@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink implements AttachInformation {

    public static final String TABLE_NAME = "attach_link";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "size")
    private long mSize;

    @DatabaseField(columnName = "content_type")
    private String mContentType;

    @DatabaseField(columnName = "uri")
    private String mUri;

    @DatabaseField(columnName = "file_id")
    private String mFileId;

    /** The id of the file the link leads to, once it is known. */
    public String getFileId() {
        return mFileId;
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

    @Override
    public String getUri() {
        return mUri;
    }
}
