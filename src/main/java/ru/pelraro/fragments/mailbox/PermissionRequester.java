package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.logic.content.Permission;

/**
 * A screen that shows the snackbar requests of its fragments; true when it showed one.
 */
public interface PermissionRequester {

    boolean showSnackbar(MailboxAccessRequest request);

    /** Asks the system for the permissions. */
    void startRequestPermissions(List<Permission> permissions);
}
