package ru.pelraro.fragments.adapter;

/**
 * An item of the compose screen's attachment gallery: a file or a money transfer.
 */
public interface AttachmentItem {
}
