/*
 * An EntityActionDialog whose action moves the edited mails to the folder with id 950. Its
 * arguments come from EntityActionDialog.createArguments, and its action code comes from a
 * RequestCode's id.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

/**
 * The dialog that stands while mails are marked as spam (moved to the spam folder, 950).
 */
public class CheckSenderInAddressBookCompleteDialog extends EntityActionDialog {

    public static CheckSenderInAddressBookCompleteDialog newInstance(EditorFactory factory, MailsUndoStringProvider provider,
                                                                     UndoListener undoListener) {
        CheckSenderInAddressBookCompleteDialog dialog = new CheckSenderInAddressBookCompleteDialog();
        dialog.setArguments(createArguments(factory, provider, undoListener));
        return dialog;
    }

    /**
     * Writes into the arguments, so it must be called after newInstance has set them. A null code
     * throws on code.id().
     */
    public void setRequestCode(RequestCode code) {
        setActionCode(code.id());
    }

    @Override
    protected void apply(Editor editor) {
        editor.move(950L);
    }
}
