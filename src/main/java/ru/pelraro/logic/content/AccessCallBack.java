package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * An action that runs under access checks. The processor calls access; when a check fails the
 * matching denial callback gets the event itself and what was denied.
 */
public interface AccessCallBack {

    void access(AccessProcessor accessProcessor) throws AccessibilityException;

    void onAccessed();

    void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile);
}
