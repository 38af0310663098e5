package ru.pelraro.logic.content.impl;

import android.app.Application;

import java.util.Arrays;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AuthAccess;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.logic.content.PinAccess;

/**
 * The access checks of the data manager; each throws when access is denied.
 */
class AccessController {
    private final Application application;
    private final MailboxContext context;

    AccessController(Application application, MailboxContext context, DataManager dataManager) {
        this.application = application;
        this.context = context;
    }

    /**
     * The current account must be signed in and the PIN lock off.
     */
    void checkAccess() throws AccessibilityException {
        new AuthAccess(application, context).check();
        checkPinAccess();
    }

    /**
     * A folder with restricted access may not be read until it was opened with its password.
     */
    void checkFolderAccess(MailBoxFolder folder) throws AccessibilityException {
        if (folder != null && folder.isAccessRestricted() && !context.hasFolderLogin(folder.getId())) {
            throw new AccessibilityException("Access to folder " + folder.getId() + " is restricted");
        }
    }

    void checkPermissions(Permission... permissions) throws AccessibilityException {
        new PermissionAccess(application, Arrays.asList(permissions)).check();
    }

    void checkPinAccess() throws PinAccess.PinAccessException {
        new PinAccess(application).check();
    }
}
