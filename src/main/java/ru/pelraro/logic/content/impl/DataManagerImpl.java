package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.data.cmd.database.AdvertisingContentInfo;
import ru.pelraro.data.cmd.database.LoadStoredAdsContentCommand;
import ru.pelraro.data.cmd.server.AdvertisingContentResult;
import ru.pelraro.data.cmd.server.LoadAdsContentCommand;
import ru.pelraro.data.cmd.server.LoadAdsParametersCommand;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.AdvertisingContent;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutionListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The program's data manager: starts with the account saved as current and reads folders from
 * the data cache under the access checks.
 */
@LogConfig(logLevel = Level.D, logTag = "DataManagerImpl")
public class DataManagerImpl extends CommonDataManager {
    private static final Log log = Log.getLog(DataManagerImpl.class);
    static final String MAIL_AUTHORITY = "park.hotmail.mailbox.content";
    private AdsManagerImpl adsManager;

    public DataManagerImpl(Application application) {
        super(application, getSavedLogin(application));
    }

    /**
     * The folder from the cache, or null when it is not known; the current account must be
     * accessible.
     */
    @Override
    public MailBoxFolder getFolder(AccessHolder holder, long folderId) throws AccessibilityException {
        checkAccess();
        return getDataCache().getFoldersCache().getFolder(folderId);
    }

    /**
     * The cached folders of the current account, sorted; the account must be accessible.
     */
    @Override
    public List<MailBoxFolder> getFolders(AccessHolder holder) throws AccessibilityException {
        checkAccess();
        String login = getActiveLogin();
        List<MailBoxFolder> folders = new ArrayList<>();
        for (MailBoxFolder folder : getDataCache().getFoldersCache().getAll()) {
            if (login != null && login.equals(folder.getAccountName())) {
                folders.add(folder);
            }
        }
        Collections.sort(folders);
        return folders;
    }

    /**
     * Skipped while the user has turned automatic sync off.
     */
    @Override
    public boolean isInitialSyncSkipped() {
        return !ContentResolver.getMasterSyncAutomatically();
    }

    @Override
    public void startInitialSync() {
        requestSync(getActiveLogin());
    }

    /**
     * Syncs the current account again, which reads its folders anew.
     */
    @Override
    public void refreshFolders() {
        requestSync(getActiveLogin());
    }

    private void requestSync(String login) {
        if (login == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new Account(login, "park.hotm.email.app"), MAIL_AUTHORITY, extras);
    }

    /**
     * Makes the profile known and current whether or not it is authorized, and syncs it so that
     * it is signed in again.
     */
    @Override
    public void signIn(MailboxProfile profile) {
        getDataCache().put(MailboxProfile.class, profile.getLogin(), profile);
        setAccount(profile);
        requestSync(profile.getLogin());
        notifyAccountLoggedIn(profile);
    }

    /**
     * The account after the current one in the accounts' order (the first after the last), or
     * null when there is no other account.
     */
    public MailboxProfile getNextMailboxProfile() {
        List<MailboxProfile> accounts = getAccounts();
        String active = getActiveLogin();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getLogin().equals(active)) {
                return accounts.size() > 1 ? accounts.get((i + 1) % accounts.size()) : null;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Removes the account from the account manager and switches to another account, if one is
     * left, or to none. The listener hears whether the screen can stay (another account is current).
     */
    @Override
    public void logout(MailboxProfile profile, LogoutListener listener) {
        String login = profile.getLogin();
        log.d("Logging out " + login);
        AccountManager.get(getApplication()).removeAccountExplicitly(new Account(login, "park.hotm.email.app"));
        getDataCache().getProfilesCache().remove(login);
        getUiCache().remove(MailboxProfile.class, login);
        MailboxProfile next = null;
        for (MailboxProfile other : getAccounts()) {
            if (!login.equals(other.getLogin())) {
                next = other;
                break;
            }
        }
        if (next == null || login.equals(getActiveLogin())) {
            setAccount(next);
        }
        notifyAccountLoggedOut(profile, next == null);
        if (listener != null) {
            listener.onLogout(profile, next != null);
        }
    }

    @Override
    public synchronized AdsManager getAdsManager() {
        if (adsManager == null) {
            adsManager = new AdsManagerImpl(this);
        }
        return adsManager;
    }

    @Override
    public void loadAdvertisingContent(AdvertisingContentInfo contentInfo, final CallbackHolder<AdvertisingContentCallback> callbackHolder) {
        executeCommand(new LoadAdsContentCommand(getApplication(), getActiveLogin(), contentInfo), new ExecutionListener() {
            @Override
            public void onCommandComplete(Command command) {
                AdvertisingContentCallback callback = callbackHolder.getCallback();
                Object status = command.getResult();
                if (callback != null && status instanceof CommandStatus.OK) {
                    callback.onSuccess((AdvertisingContent<?>) ((CommandStatus<?>) status).getData());
                } else if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    @Override
    public void requestAdvertisingContent(AdvertisingContentInfo contentInfo, final CallbackHolder<StoredAdvertisingContentCallback> callbackHolder) {
        final LoadStoredAdsContentCommand load = new LoadStoredAdsContentCommand(getApplication(), contentInfo);
        executeCommand(load).observe(ru.pelraro.mailbox.cmd.Schedulers.mainThread(), new ru.pelraro.mailbox.cmd.ObservableFuture.Observer<AdvertisingContentResult>() {
            @Override
            public void onDone(AdvertisingContentResult result) {
                StoredAdvertisingContentCallback callback = callbackHolder.getCallback();
                if (callback != null && result != null) {
                    callback.onLoaded(result);
                }
            }

            @Override
            public void onError(Throwable error) {
                StoredAdvertisingContentCallback callback = callbackHolder.getCallback();
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    @Override
    public void requestAdvertisingParameters(final CallbackHolder<AdvertisingParametersCallback> callbackHolder) {
        executeCommand(new LoadAdsParametersCommand(getApplication(), getActiveLogin()), new ExecutionListener() {
            @Override
            public void onCommandComplete(Command command) {
                AdvertisingParametersCallback callback = callbackHolder.getCallback();
                Object status = command.getResult();
                if (callback != null) {
                    callback.onParametersLoaded(status instanceof CommandStatus.OK
                            ? (AdvertisingParameters) ((CommandStatus<?>) status).getData() : null);
                }
            }
        });
    }
}
