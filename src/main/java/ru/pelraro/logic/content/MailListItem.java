package ru.pelraro.logic.content;

/**
 * An item of a mail list (a message or a thread), keyed by its id.
 *
 * @param <ID> the type of the item's id
 */
public interface MailListItem<ID> {
}
