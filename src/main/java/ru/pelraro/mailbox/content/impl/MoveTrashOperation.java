/*
 * Moves the editor's mails into folder 500002, the trash; the wait dialog, result reporting and
 * undo come from MailsEditOperation.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.Editor;

/**
 * Moves mails to the trash (folder 500002).
 */
public class MoveTrashOperation extends MailsEditOperation {

    private MoveTrashOperation(Builder builder) {
        super(builder);
    }

    @Override
    protected void apply(Editor editor) {
        editor.move(500002L);
    }

    public static class Builder extends MailsEditOperation.Builder<Builder> {
        @Override
        public MoveTrashOperation build() {
            return new MoveTrashOperation(this);
        }
    }
}
