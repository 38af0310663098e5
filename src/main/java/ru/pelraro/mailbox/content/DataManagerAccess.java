package ru.pelraro.mailbox.content;

import ru.pelraro.logic.content.AccessibilityException;

/**
 * Reaching the data manager from an access event.
 */
public final class DataManagerAccess {

    private DataManagerAccess() {
    }

    /**
     * The data manager has not finished starting: the event must be tried again later.
     */
    public static class DataManagerNotReadyException extends AccessibilityException {
        private static final long serialVersionUID = -4719209460193409862L;

        public DataManagerNotReadyException() {
            super("The data manager is not ready");
        }
    }
}
