package ru.pelraro.mailbox.cmd;

/**
 * A mark to set on mails, by the name the mail service knows it under.
 */
public enum MarkOperation {
    FLAG_SET("flag"),
    FLAG_UNSET("unflag"),
    UNREAD_SET("unread"),
    UNREAD_UNSET("read");

    private final String op;

    MarkOperation(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
