package ru.pelraro.logic.content;

/**
 * Thrown when an access event cannot reach what it needs (its owner, the data manager, an
 * account's access).
 */
public class AccessibilityException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessibilityException(String message) {
        super(message);
    }
}
