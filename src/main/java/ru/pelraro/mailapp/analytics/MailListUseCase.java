package ru.pelraro.mailapp.analytics;

/**
 * Use cases of the mail list screen reported to analytics.
 */
public enum MailListUseCase {
    SLIDESTACK_ONCREATE
}
