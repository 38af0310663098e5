/*
 * A FolderNameDialog that starts with an empty name and the folder_new title. It asks the data
 * manager to create a folder with the entered name in the account stored in its arguments, passing
 * 0 as the third argument.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.ExecutionListener;

/**
 * Makes a new top folder of the account with the name the user gives.
 */
public class CreateFolderDialog extends FolderNameDialog {

    /**
     * Only the account is stored, and parentFolders is not used.
     */
    public static CreateFolderDialog newInstance(String account, List<MailBoxFolder> parentFolders) {
        CreateFolderDialog dialog = new CreateFolderDialog();
        Bundle args = new Bundle();
        args.putString("account", account);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getTitleRes() {
        return R.string.folder_new;
    }

    @Override
    protected String getInitialName() {
        return "";
    }

    @Override
    protected void submit(CommonDataManager dataManager, String name, ExecutionListener listener) {
        // Reads the account from the arguments that newInstance set.
        dataManager.createFolder(getArguments().getString("account"), name, 0, listener);
    }
}
