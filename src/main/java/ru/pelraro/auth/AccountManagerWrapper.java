package ru.pelraro.auth;

import android.accounts.Account;
import android.os.Bundle;

/**
 * The program's access to the accounts of the system account manager. Listeners added with
 * addUserDataListener hear of user data written through the same wrapper.
 */
public interface AccountManagerWrapper {

    /**
     * Drops whatever the wrapper holds of the accounts, so the next reads see the system's state.
     */
    void refresh();

    Account[] getAccountsByType(String type);

    String getUserData(Account account, String key);

    void setUserData(Account account, String key, String value);

    String getPassword(Account account);

    /** The token of this type stored for the account, or null; never asks the authenticator. */
    String peekAuthToken(Account account, String tokenType);

    /**
     * Returns false when the account could not be added, e.g. because it already exists.
     */
    boolean addAccountExplicitly(Account account, String password, Bundle userData);

    void addUserDataListener(String key, AccountManagerListener listener);
}
