package ru.pelraro.logic.content.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;

/**
 * Brings an account's state in the account manager up to date with the cached folders: after the
 * given delay its unread count becomes the unread count of its folders.
 */
class AccountStateUpdater {
    private final CommonDataManager dataManager;
    private final long delayMs;
    private final MailboxProfile profile;

    AccountStateUpdater(CommonDataManager dataManager, long delayMs, MailboxProfile profile) {
        this.dataManager = dataManager;
        this.delayMs = delayMs;
        this.profile = profile;
    }

    /**
     * Does nothing without a profile or before any folder of the account is cached.
     */
    void update() {
        if (profile == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String login = profile.getLogin();
                List<MailBoxFolder> folders = new ArrayList<>();
                for (MailBoxFolder folder : dataManager.getDataCache().getFoldersCache().getAll()) {
                    if (login.equals(folder.getAccountName())) {
                        folders.add(folder);
                    }
                }
                if (!folders.isEmpty()) {
                    dataManager.setUnreadCount(dataManager.getApplication(), login, dataManager.countUnread(folders));
                }
            }
        }, delayMs);
    }
}
