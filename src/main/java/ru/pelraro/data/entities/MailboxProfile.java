package ru.pelraro.data.entities;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * A mail account: login (the row key, column _id), password, order number among the accounts and
 * the transport that serves it. The refreshed flag tells that the profile has been reloaded from
 * its row and is not stored.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
public class MailboxProfile {

    public static final String TABLE_NAME = "mailbox_profile";

    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public enum TransportType {
        HTTP, IMAP
    }

    public static final TransportType DEFAULT_TRANSPORT_TYPE = TransportType.HTTP;

    @DatabaseField(columnName = "_id", id = true)
    private String mLogin;

    @DatabaseField(columnName = "password")
    private String mPassword;

    @DatabaseField(columnName = "order_number")
    private int mOrderNumber;

    @DatabaseField(columnName = "transport_type")
    private TransportType mTransportType = DEFAULT_TRANSPORT_TYPE;

    private boolean mRefreshed;

    MailboxProfile() {
    }

    public MailboxProfile(String login) {
        this(login, null);
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(CONTENT_URI, login);
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public void clearPassword() {
        mPassword = null;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public TransportType getTransportType() {
        return mTransportType;
    }

    /**
     * The same account and password served by the given transport, as a new profile.
     */
    public MailboxProfile switchTransport(TransportType transportType) {
        MailboxProfile profile = new MailboxProfile(mLogin, mPassword);
        profile.mOrderNumber = mOrderNumber;
        profile.mTransportType = transportType;
        return profile;
    }

    public void setRefreshed() {
        mRefreshed = true;
    }

    /**
     * Whether this is the account with the given login and, when a password is given, that
     * password too.
     */
    public boolean equals(String login, String password) {
        return mLogin != null && mLogin.equals(login) && (password == null || password.equals(mPassword));
    }

    /**
     * The same login and password.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MailboxProfile)) {
            return false;
        }
        MailboxProfile other = (MailboxProfile) o;
        return java.util.Objects.equals(mLogin, other.mLogin) && java.util.Objects.equals(mPassword, other.mPassword);
    }

    @Override
    public int hashCode() {
        return mLogin == null ? 0 : mLogin.hashCode();
    }

    @Override
    public String toString() {
        return "MailboxProfile[" + mLogin + ", " + mTransportType + "]";
    }
}
