/*
 * Deletes the editor's mails rather than moving them; MailsEditOperation handles the wait dialog,
 * the reported result and any undo the builder sets up.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.Editor;

/**
 * Deletes mails in the trash for good.
 */
public class RemoveFromTrashOperation extends MailsEditOperation {

    private RemoveFromTrashOperation(Builder builder) {
        super(builder);
    }

    @Override
    protected void apply(Editor editor) {
        editor.delete();
    }

    public static class Builder extends MailsEditOperation.Builder<Builder> {
        @Override
        public RemoveFromTrashOperation build() {
            return new RemoveFromTrashOperation(this);
        }
    }
}
