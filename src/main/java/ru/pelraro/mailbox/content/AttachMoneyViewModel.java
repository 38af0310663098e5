package ru.pelraro.mailbox.content;

/**
 * A money attachment as the compose screen shows it.
 */
public interface AttachMoneyViewModel {

    boolean isExpired();

    /** The transfer's transaction id. */
    String getId();
}
