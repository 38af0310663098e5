package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * What the program knows of one attachment of a mail: its name, MIME type, size and the id under
 * which the mail server hands it out (its URI).
 */
public interface AttachInformation extends Serializable {

    String getContentType();

    long getFileSizeInBytes();

    String getFullName();

    String getUri();
}
