/*
 * Sets up the permission step for the storage write permission, with its own request code and the
 * storage explanation text.
 */
package ru.pelraro.fragments;

import park.hotm.email.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Asks for access to storage, for attachments.
 */
public class StoragePermissionFragment extends PermissionFragment {

    @Override
    protected Permission getPermission() {
        return Permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    protected RequestCode getRequestCode() {
        // The base class matches incoming results against this code, so it must differ from the
        // codes other requests use.
        return RequestCode.GET_EXTERNAL_STORAGE_PERMISSION;
    }

    @Override
    protected int getExplanationRes() {
        return R.string.permission_storage_explanation;
    }
}
