package ru.pelraro.ui;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * Told how logging into a password-protected folder ended.
 */
public interface FolderLoginListener {
    void onFolderLoginCompleted();

    void onFolderLoginDenied();

    void onFolderLoginCancelled(MailBoxFolder folder);
}
