package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import java.util.Collections;

import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * An access event that needs the storage permission: access refuses (PermissionException) until
 * it is granted; subclasses call super.access first.
 */
public abstract class PermissionCheckEvent<T extends Fragment> extends FragmentAccessEvent<T> {
    private static final long serialVersionUID = 1L;

    public PermissionCheckEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        new PermissionAccess(getAppContextOrThrow(), Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)).check();
    }
}
