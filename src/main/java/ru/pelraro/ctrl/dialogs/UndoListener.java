package ru.pelraro.ctrl.dialogs;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Takes back a change of mails: the mails named by the factory go back to the folder they came
 * from.
 */
public interface UndoListener extends Serializable {

    void onUndo(Context context, EditorFactory editorFactory, long fromFolderId);
}
