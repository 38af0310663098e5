package ru.pelraro.fragments.mailbox;

import java.util.Collections;

import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * An access event that needs the storage permission: access throws while it is not granted, so
 * the event's onPermissionDenied runs instead of the subclass's work.
 */
public abstract class PermissionCheckEvent<T> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = 2046427071425391874L;

    protected PermissionCheckEvent(T owner) {
        super(owner);
    }

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        new PermissionAccess(getAppContextOrThrow(), Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)).check();
    }
}
