package ru.pelraro.ui;

/**
 * A fragment that handles Back itself; true when it did.
 */
public interface BackPressHandler {

    boolean onBackPressed();
}
