package ru.pelraro.mailbox.content;

/**
 * An object with an id of type T.
 */
public interface Identifier<T> {

    T getId();

    void setId(T id);
}
