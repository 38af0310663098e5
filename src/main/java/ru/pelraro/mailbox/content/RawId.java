package ru.pelraro.mailbox.content;

/**
 * An object with a generated row id of type T.
 */
public interface RawId<T> {

    T getGeneratedId();

    void setGeneratedId(T generatedId);
}
