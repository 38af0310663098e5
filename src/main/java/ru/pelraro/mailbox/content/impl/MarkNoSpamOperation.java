package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.Editor;

/**
 * Takes mails out of the spam folder, back to the inbox (folder 0).
 */
public class MarkNoSpamOperation extends MailsEditOperation {

    private MarkNoSpamOperation(Builder builder) {
        super(builder);
    }

    @Override
    protected void apply(Editor editor) {
        editor.move(0L);
    }

    public static class Builder extends MailsEditOperation.Builder<Builder> {
        @Override
        public MarkNoSpamOperation build() {
            return new MarkNoSpamOperation(this);
        }
    }
}
