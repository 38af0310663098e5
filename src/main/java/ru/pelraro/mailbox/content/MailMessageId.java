package ru.pelraro.mailbox.content;

/**
 * Something that names a mail by its server id.
 */
public interface MailMessageId {

    String getMailMessageId();
}
