package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * Something the user must allow or do before the mailbox can go on (a permission, a sign-in);
 * it is shown to the user with its message.
 */
public class MailboxAccessRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int messageRes;

    public MailboxAccessRequest(int messageRes) {
        this.messageRes = messageRes;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
