package ru.pelraro.fragments.mailbox;

/**
 * The answers the screen hosting a mail view starts on the shown mail.
 */
public interface MailViewController {

    void reply();

    void replyAll();

    void forward();
}
