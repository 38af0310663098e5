package ru.pelraro.mailbox.content;

/**
 * How an attachment reaches the recipient: with the mail (DEFAULT) or as a cloud link (CLOUD).
 */
public enum UploadType {
    DEFAULT, CLOUD
}
