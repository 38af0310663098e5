package ru.pelraro.logic.content;

/**
 * Thrown when an action may not run because an access check failed (authorization, PIN, folder,
 * permissions).
 */
public class AccessibilityException extends Exception {
    private static final long serialVersionUID = 5177352913564127802L;

    public AccessibilityException(String message) {
        super(message);
    }
}
