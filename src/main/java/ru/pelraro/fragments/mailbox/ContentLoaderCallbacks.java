package ru.pelraro.fragments.mailbox;

/**
 * Kept by the mail view beside its own loader callbacks; it has no calls of its own.
 */
public class ContentLoaderCallbacks {
}
