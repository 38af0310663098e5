package ru.pelraro.data.cmd.accounts;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.auth.AccountManagerWrapper;

/**
 * Adds one account with its password and user data to the account manager.
 */
public class AddAccountRequest {

    private final AccountManagerWrapper accountManager;
    private final Account account;
    private final String password;
    private final Bundle userData = new Bundle();

    public AddAccountRequest(AccountManagerWrapper accountManager, Account account, String password) {
        this.accountManager = accountManager;
        this.account = account;
        this.password = password;
    }

    public AddAccountRequest putUserData(String key, String value) {
        userData.putString(key, value);
        return this;
    }

    /**
     * Returns whether the account was added; false when it already exists or the account manager
     * refused it.
     */
    public boolean execute() {
        return accountManager.addAccountExplicitly(account, password, userData);
    }
}
