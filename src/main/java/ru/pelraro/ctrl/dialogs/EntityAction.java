package ru.pelraro.ctrl.dialogs;

import ru.pelraro.ui.RequestCode;

/**
 * Actions on the mailbox's entities whose dialogs report back by request code.
 */
public enum EntityAction {
    DELETE_FOLDER(RequestCode.DELETE_FOLDER),
    ARCHIVE(RequestCode.ARCHIVE_MAIL),
    UNSUBSCRIBE(RequestCode.UNSUBSCRIBE_MAIL);

    /** What the action is done to. */
    public enum Entity {
        MAIL
    }

    private final RequestCode requestCode;

    EntityAction(RequestCode requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * The action reported with this request code, or null.
     */
    public static EntityAction from(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.requestCode == code) {
                return action;
            }
        }
        return null;
    }

    /** The request code the action's dialog reports with, for the entity. */
    public int getCode(Entity entity) {
        return requestCode.id();
    }
}
