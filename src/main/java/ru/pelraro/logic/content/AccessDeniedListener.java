package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * Told when an account may not be used because it is not authorized.
 */
public interface AccessDeniedListener {

    void onAccessDenied(MailboxProfile profile);
}
