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

    public ActionBuilderImpl(Activity activity, CommonDataManager dataManager) {
        this.activity = activity;
        this.dataManager = dataManager;
    }

    @SuppressWarnings("unchecked")
    public T withPermissionCheck(Permission permission) {
        permissions.add(permission);
        return (T) this;
    }

    public void performChecks() throws AccessibilityException {
        dataManager.checkAccess();
        dataManager.checkPermissions(permissions.toArray(new Permission[0]));
    }
}
