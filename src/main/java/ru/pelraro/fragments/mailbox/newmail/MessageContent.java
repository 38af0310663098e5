package ru.pelraro.fragments.mailbox.newmail;

/**
 * The original mail a compose mode quotes, forwards or redirects.
 */
public interface MessageContent {

    String getBodyPlain();

    String getBodyHTML();

    String getId();
}
