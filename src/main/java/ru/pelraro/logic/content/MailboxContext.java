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
}
