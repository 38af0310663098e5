/*
 * Fills the three hooks of PermissionFragment for contacts access: the permission asked for, the
 * request code used for it and the string resource that explains the request.
 */
package ru.pelraro.fragments;

import park.hotm.email.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Asks for access to the contacts, for address suggestions.
 */
public class ContactsPermissionFragment extends PermissionFragment {

    @Override
    protected Permission getPermission() {
        return Permission.READ_CONTACTS;
    }

    @Override
    protected RequestCode getRequestCode() {
        return RequestCode.GET_CONTACTS_PERMISSION;
    }

    @Override
    protected int getExplanationRes() {
        return R.string.permission_contacts_explanation;
    }
}
