package ru.pelraro.fragments.mailbox;

/**
 * Whether the pictures in a mail's body load by themselves or wait until the reader asks.
 */
public interface ImageLoadingSettings {

    boolean isAutoLoadEnabled();
}
