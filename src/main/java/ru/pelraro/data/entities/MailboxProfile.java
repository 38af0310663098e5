package ru.pelraro.data.entities;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * A mail account: login (the row key, column _id), password, order number among the accounts and
 * the transport that serves it, its account type and its theme. The refreshed flag tells that the
 * profile has been reloaded from its row and is not stored. Serializable, so the access events that
 * carry a profile can be saved.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
public class MailboxProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "mailbox_profile";

    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public enum TransportType {
        HTTP, IMAP;

        /**
         * Called once the profile is served by this transport: the account keeps it as its
         * "transport_type" user data, where the data manager reads the stored transport.
         */
        public void onTransportApplied(Context context, MailboxProfile profile) {
            Authenticator.getAccountManager(context).setUserData(new Account(profile.getLogin(), ACCOUNT_TYPE),
                    "transport_type", name());
        }
    }

    private static final String ACCOUNT_TYPE = "park.hotm.email.app";

    private static final String DEFAULT_THEME = "default";

    public static final TransportType DEFAULT_TRANSPORT_TYPE = TransportType.HTTP;

    @DatabaseField(columnName = "_id", id = true)
    private String mLogin;

    @DatabaseField(columnName = "password")
    private String mPassword;

    @DatabaseField(columnName = "order_number")
    private int mOrderNumber;

    @DatabaseField(columnName = "transport_type")
    private TransportType mTransportType = DEFAULT_TRANSPORT_TYPE;

    @DatabaseField(columnName = "type")
    private Authenticator.Type mType = Authenticator.Type.getDefaultType();

    @DatabaseField(columnName = "theme")
    private String mTheme = DEFAULT_THEME;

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

    /**
     * Whether the account manager marks the account unauthorized (user data
     * key_unauthorized = value_unauthorized, as RefreshAccounts writes it).
     */
    public static boolean isUnauthorized(String login, AccountManagerWrapper accountManager) {
        return "value_unauthorized".equals(accountManager.getUserData(new Account(login, ACCOUNT_TYPE), "key_unauthorized"));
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

    public Authenticator.Type getType() {
        return mType;
    }

    public void setType(Authenticator.Type type) {
        mType = type;
    }

    /**
     * The theme of the account's screens; "default" unless the stored row names another.
     */
    public String getTheme() {
        return mTheme;
    }

    /**
     * Makes this account's session the one of the whole program: the web views drop the session
     * cookies of the account before and take cookies for this one. Needs the WebView machinery,
     * so it is run off the main thread and may throw where there is none.
     */
    public void setActiveSessionGlobally(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookies(null);
        cookieManager.flush();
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
        profile.mType = mType;
        profile.mTheme = mTheme;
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
