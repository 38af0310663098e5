package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

/**
 * Makes the undo of a move of mails: to a folder, or out of the spam folder. Null when the change
 * cannot be taken back.
 */
public abstract class UndoListenerFabric implements Serializable {

    private static final long serialVersionUID = 7712455061385893510L;

    public abstract UndoListener getForFolder(long folderId);

    public abstract UndoListener getNotSpamListener();
}
