package ru.pelraro.mailbox.content.cache;

/**
 * An object that can give a copy of itself.
 */
public interface Copyable<T> {

    T copy();
}
