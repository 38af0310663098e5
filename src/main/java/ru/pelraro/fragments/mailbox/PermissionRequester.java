package ru.pelraro.fragments.mailbox;

/**
 * A screen that shows the snackbar requests of its fragments; true when it showed one.
 */
public interface PermissionRequester {

    boolean showSnackbar(MailboxAccessRequest request);
}
