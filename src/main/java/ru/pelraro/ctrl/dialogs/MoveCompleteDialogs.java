/*
 * An EntityActionDialog that moves the edited mails to a folder. newInstance stores that folder's
 * id under EXTRA_FOLDER, next to the common arguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * The dialog that stands while mails move to a folder (such as the archive).
 */
public class MoveCompleteDialogs extends EntityActionDialog {

    private static final String EXTRA_FOLDER = "folder";

    public static EntityActionDialog newInstance(long folderId, EditorFactory factory, MailsUndoStringProvider provider,
                                                 UndoListener undoListener) {
        MoveCompleteDialogs dialog = new MoveCompleteDialogs();
        Bundle args = createArguments(factory, provider, undoListener);
        args.putLong(EXTRA_FOLDER, folderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void apply(Editor editor) {
        // getLong gives 0 if the id is absent, which happens only when the dialog was not built
        // through newInstance.
        editor.move(getArguments().getLong(EXTRA_FOLDER));
    }
}
