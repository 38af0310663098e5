package ru.pelraro.data.entities;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * A mail filter of an account, as the mail service keeps it: mails whose sender contains the
 * condition go to the folder of that name, while the filter is on. Its table name is the one the
 * filter observers listen for.
 */
@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "filters_table";

    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + TABLE_NAME);

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    /** The service's id of the filter. */
    @DatabaseField(columnName = "id")
    private long mId;

    @DatabaseField(columnName = "account")
    private String mAccount;

    /** What the sender of a mail contains. */
    @DatabaseField(columnName = "condition")
    private String mCondition;

    /** The name of the folder the mail goes to. */
    @DatabaseField(columnName = "folder")
    private String mFolder;

    @DatabaseField(columnName = "enabled")
    private boolean mEnabled = true;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getCondition() {
        return mCondition;
    }

    public void setCondition(String condition) {
        mCondition = condition;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
