package ru.pelraro.fragments.mailbox;

/**
 * Hands out the context the mail view's parts are built with.
 */
public interface MailViewContextProvider {

    MailViewContext createViewContext();
}
