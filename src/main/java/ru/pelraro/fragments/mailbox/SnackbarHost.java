package ru.pelraro.fragments.mailbox;

/**
 * A screen part that shows snackbars itself; true when it showed the request.
 */
public interface SnackbarHost {
    boolean showSnackbar(MailboxAccessRequest request);
}
