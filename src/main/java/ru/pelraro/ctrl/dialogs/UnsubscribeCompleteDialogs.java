package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * The dialog that stands while the mail service unsubscribes the account from the mailing the
 * mails came from; it cannot be taken back.
 */
public class UnsubscribeCompleteDialogs extends EntityActionDialog {

    public static EntityActionDialog newInstance(EditorFactory factory) {
        UnsubscribeCompleteDialogs dialog = new UnsubscribeCompleteDialogs();
        dialog.setArguments(createArguments(factory, null, null));
        return dialog;
    }

    @Override
    protected void apply(Editor editor) {
        editor.unsubscribe();
    }
}
