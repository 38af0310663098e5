package ru.pelraro.mailbox.content;

/**
 * A money transfer as the attachment list shows it.
 */
public interface AttachMoneyViewModel {

    /** The transaction id. */
    String getId();
}
