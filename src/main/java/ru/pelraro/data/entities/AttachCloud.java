/*
 * An ORMLite row whose columns are read back through the AttachInformation getters. Unlike Attach,
 * its key is generated and the file's location is a stored uri column.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * A row of the attach_cloud table of the mail store: a file of a mail kept in the cloud.
 */
@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud implements AttachInformation {

    public static final String TABLE_NAME = "attach_cloud";

    /**
     * There are no setters and no constructor with arguments, so the fields are filled only when
     * ORMLite loads a row.
     */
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
        // Returns the stored uri column as it is, or null when the row has none.
        return mUri;
    }
}
