package ru.pelraro.logic.content;

/**
 * Actions run only after access checks passed.
 */
public final class AccessibilityActions {

    private AccessibilityActions() {
    }

    public interface Action {
        void run() throws AccessibilityException;
    }
}
