package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * What the program works in: the current profile and its analytics session.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    AnalyticsSession getAnalyticsSession();

    boolean isSessionExpired();

    void renewSession();

    <P> boolean isFeatureEnabled(MailFeature<P> feature, P... params);

    /**
     * Keeps the password a protected folder was opened with, so the folder may be read.
     */
    void addFolderLogin(long folderId, String password);

    boolean hasFolderLogin(long folderId);
}
