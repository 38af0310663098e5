package ru.pelraro.mailapp.analytics;

/**
 * Use cases of the mail view reported to analytics.
 */
public enum MailViewUseCase {
    MAILVIEWFRAGMENT_CREATE,
    MESSAGE_CONTENT_LOADED,
    CONTENT_IS_APPEARED
}
