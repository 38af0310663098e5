/*
 * Gathers every permission in the list that the context has not been granted and throws a single
 * PermissionException naming all of them, so one check tells the caller the full set it must
 * request rather than only the first missing one. The exception keeps that list for
 * getPermissions.
 */
package ru.pelraro.logic.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that runtime permissions are granted.
 */
public class PermissionAccess {
    private final Context context;
    private final List<Permission> permissions;

    public PermissionAccess(Context context, List<Permission> permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /**
     * Throws naming every permission that is not granted.
     */
    public void check() throws PermissionException {
        // Collected before any throw, so an empty permission list, or one where all are granted,
        // returns normally without effect.
        List<Permission> notGranted = new ArrayList<>();
        for (Permission permission : permissions) {
            if (!permission.isGranted(context)) {
                notGranted.add(permission);
            }
        }
        if (!notGranted.isEmpty()) {
            throw new PermissionException(notGranted);
        }
    }

    /**
     * Subclasses AccessibilityException, so callers that catch that type for other denied access
     * also catch missing permissions.
     */
    public static class PermissionException extends AccessibilityException {
        private static final long serialVersionUID = -2415024016986420416L;
        private final List<Permission> permissions;

        public PermissionException(List<Permission> permissions) {
            super("Permissions not granted: " + permissions);
            this.permissions = permissions;
        }

        public List<Permission> getPermissions() {
            return permissions;
        }
    }
}
