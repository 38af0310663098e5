package ru.pelraro.mailbox.content.impl;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * The checks an action of a screen needs before it runs: the account's access (signed in, PIN
 * lock off) and the permissions asked for; performChecks throws when one fails.
 */
public class ActionBuilderImpl<T extends ActionBuilderImpl<T>> {
    private final Activity activity;
    private final CommonDataManager dataManager;
    private final List<Permission> permissions = new ArrayList<>();
    private final List<Long> folders = new ArrayList<>();
    private boolean authorizedCheck = true;

    public ActionBuilderImpl(Activity activity, CommonDataManager dataManager) {
        this.activity = activity;
        this.dataManager = dataManager;
    }

    @SuppressWarnings("unchecked")
    public T withPermissionCheck(Permission permission) {
        permissions.add(permission);
        return (T) this;
    }

    /** The PIN is not asked for by these checks; kept for the callers that say so. */
    @SuppressWarnings("unchecked")
    public T withoutPinAccessCheck() {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withoutAuthorizedAccessCheck() {
        authorizedCheck = false;
        return (T) this;
    }

    /** The folder must be open (a protected folder's password entered). */
    @SuppressWarnings("unchecked")
    public T withFolderAccessCheck(long folderId) {
        folders.add(folderId);
        return (T) this;
    }

    public void performChecks() throws AccessibilityException {
        if (authorizedCheck) {
            dataManager.checkAccess();
        }
        for (long folderId : folders) {
            dataManager.checkFoldersAccess(null, folderId);
        }
        dataManager.checkPermissions(permissions.toArray(new Permission[0]));
    }
}
