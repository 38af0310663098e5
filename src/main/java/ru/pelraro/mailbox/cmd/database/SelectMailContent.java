package ru.pelraro.mailbox.cmd.database;

/**
 * The reading of a mail's content from the store, in the form asked for.
 */
public final class SelectMailContent {

    private SelectMailContent() {
    }

    /** The body forms of a mail. */
    public enum ContentType {
        HTML, PLAIN_TEXT
    }
}
