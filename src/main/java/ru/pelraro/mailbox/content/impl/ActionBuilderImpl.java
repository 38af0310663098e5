package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.DataManagerAccess;

/**
 * Runs the access checks an action needs, each unless turned off: the data manager is ready, the
 * PIN is entered, the account is signed in, and the folders asked for are open.
 */
public class ActionBuilderImpl<T> {

    private final Context context;
    private final CommonDataManager dataManager;
    private boolean pinCheck = true;
    private boolean authorizedCheck = true;
    private final List<Long> folders = new ArrayList<>();

    public ActionBuilderImpl(Context context, CommonDataManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
    }

    public ActionBuilderImpl<T> withoutPinAccessCheck() {
        pinCheck = false;
        return this;
    }

    public ActionBuilderImpl<T> withoutAuthorizedAccessCheck() {
        authorizedCheck = false;
        return this;
    }

    public ActionBuilderImpl<T> withFolderAccessCheck(long folderId) {
        folders.add(folderId);
        return this;
    }

    public void performChecks() throws AccessibilityException {
        if (dataManager == null || !dataManager.isInitialized()) {
            throw new DataManagerAccess.DataManagerNotReadyException();
        }
        if (pinCheck) {
            dataManager.checkPinAccess();
        }
        if (authorizedCheck) {
            dataManager.checkAccess();
        }
        for (long folderId : folders) {
            dataManager.checkFoldersAccess(null, folderId);
        }
    }
}
