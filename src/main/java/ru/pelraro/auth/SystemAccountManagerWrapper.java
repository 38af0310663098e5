/*
 * Passes each call to the application's AccountManager and keeps only a map from user data key to
 * listeners. setUserData writes the value, then posts it to every listener of that key through
 * each listener's handler; addUserDataListener fills that map, creating a key's list on first use.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AccountManagerWrapper over Android's AccountManager. Every read goes to the account manager.
 */
public class SystemAccountManagerWrapper implements AccountManagerWrapper {

    private final AccountManager accountManager;
    private final Map<String, List<AccountManagerListener>> listeners = new ConcurrentHashMap<>();

    public SystemAccountManagerWrapper(Context context) {
        // The application context is used, so the wrapper does not hold on to the context of a
        // screen.
        this.accountManager = AccountManager.get(context.getApplicationContext());
    }

    @Override
    public void refresh() {
        // Nothing is kept between reads, so there is nothing to reload.
    }

    @Override
    public Account[] getAccountsByType(String type) {
        return accountManager.getAccountsByType(type);
    }

    @Override
    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
        // Listeners hear only of writes made through this wrapper, and only after the write; a key
        // nobody listens to has no list and is skipped.
        List<AccountManagerListener> keyListeners = listeners.get(key);
        if (keyListeners != null) {
            for (AccountManagerListener listener : keyListeners) {
                listener.post(account, key, value);
            }
        }
    }

    @Override
    public String getPassword(Account account) {
        return accountManager.getPassword(account);
    }

    @Override
    public String peekAuthToken(Account account, String tokenType) {
        return accountManager.peekAuthToken(account, tokenType);
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        return accountManager.addAccountExplicitly(account, password, userData);
    }

    /**
     * Synchronized so two first listeners for one key cannot each create a list and one be lost;
     * the copy-on-write list lets setUserData iterate without the lock while listeners are added.
     */
    @Override
    public synchronized void addUserDataListener(String key, AccountManagerListener listener) {
        List<AccountManagerListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new CopyOnWriteArrayList<>();
            listeners.put(key, keyListeners);
        }
        keyListeners.add(listener);
    }
}
