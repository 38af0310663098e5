package ru.pelraro.ctrl.dialogs;

import android.content.Context;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * The mail view's undo: a mail moved to a folder (the trash, the spam folder, the archive or
 * another folder) or out of the spam folder goes back where it was; a mail deleted for good
 * (folder -1) cannot come back.
 */
public class UndoListenerMailViewFabric extends UndoListenerFabric {

    private static final long serialVersionUID = -6431577707917384047L;

    @Override
    public UndoListener getForFolder(long folderId) {
        return folderId == -1L ? null : new MoveBackListener();
    }

    @Override
    public UndoListener getNotSpamListener() {
        return new MoveBackListener();
    }

    private static class MoveBackListener implements UndoListener {
        private static final long serialVersionUID = 5315633120596123418L;

        @Override
        public void onUndo(Context context, EditorFactory editorFactory, long fromFolderId) {
            editorFactory.edit(CommonDataManager.from(context)).move(fromFolderId);
        }
    }
}
