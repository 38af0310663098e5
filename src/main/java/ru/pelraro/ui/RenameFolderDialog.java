package ru.pelraro.ui;

import android.os.Bundle;

import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.ctrl.dialogs.FolderNameDialog;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.ExecutionListener;

/**
 * Renames a folder of the account on the mail service.
 */
public class RenameFolderDialog extends FolderNameDialog {

    public static RenameFolderDialog newInstance(MailBoxFolder folder, List<MailBoxFolder> parentFolders) {
        RenameFolderDialog dialog = new RenameFolderDialog();
        Bundle args = new Bundle();
        args.putSerializable("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    private MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    protected int getTitleRes() {
        return R.string.folder_rename;
    }

    @Override
    protected String getInitialName() {
        return getFolder().getName();
    }

    @Override
    protected void submit(CommonDataManager dataManager, String name, ExecutionListener listener) {
        dataManager.renameFolder(getFolder(), name, listener);
    }
}
