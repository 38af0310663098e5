package ru.pelraro.fragments;

import ru.pelraro.logic.content.Permission;

/**
 * A fragment told the outcome of a permission request.
 */
public interface PermissionListener {

    void onPermissionGranted(Permission permission);

    void onPermissionRejected(Permission permission);
}
