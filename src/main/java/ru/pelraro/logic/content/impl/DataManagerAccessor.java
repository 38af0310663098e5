package ru.pelraro.logic.content.impl;

import android.content.Context;

import ru.pelraro.logic.content.AccessibilityActions;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AuthAccess;

/**
 * Runs an action on the data manager after the access checks: there must be a data manager, its
 * current account must be signed in (unless withoutAuthorizedAccessCheck) and the PIN lock off.
 */
public class DataManagerAccessor<T extends DataManagerAccessor<?>> {
    private final Context context;
    private final CommonDataManager dataManager;
    private boolean authorizedAccessCheck = true;

    public DataManagerAccessor(Context context, CommonDataManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
    }

    public T withoutAuthorizedAccessCheck() {
        authorizedAccessCheck = false;
        return thisImpl();
    }

    protected Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    protected T thisImpl() {
        return (T) this;
    }

    public void doAction(AccessibilityActions.Action action) throws AccessibilityException {
        if (dataManager == null) {
            throw new AccessibilityException("No data manager");
        }
        if (authorizedAccessCheck) {
            new AuthAccess(context, dataManager.getMailboxContext()).check();
        }
        dataManager.checkPinAccess();
        action.run();
    }
}
