package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.logic.content.Permission;

/**
 * A screen that shows the snackbar requests of its fragments; true when it showed one.
 */
public interface PermissionRequester {

    default boolean showSnackbar(MailboxAccessRequest request) {
        return handleAccessRequest(request);
    }

    /** The name the main screen shows requests under; one of the two is implemented. */
    default boolean handleAccessRequest(MailboxAccessRequest request) {
        return showSnackbar(request);
    }

    /** Asks the system for the permissions. */
    default void startRequestPermissions(List<Permission> permissions) {
    }
}
