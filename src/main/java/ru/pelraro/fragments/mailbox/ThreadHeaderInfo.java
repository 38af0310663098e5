package ru.pelraro.fragments.mailbox;

/**
 * A mail header that stands for a thread of mails.
 */
public interface ThreadHeaderInfo {

    boolean hasOnlyOneMessage();
}
