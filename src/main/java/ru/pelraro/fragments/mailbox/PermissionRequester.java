package ru.pelraro.fragments.mailbox;

/**
 * A screen that shows the mailbox's access requests to the user.
 */
public interface PermissionRequester {

    /**
     * @return whether the request was shown
     */
    boolean handleAccessRequest(MailboxAccessRequest request);
}
