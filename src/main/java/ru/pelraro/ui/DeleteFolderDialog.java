/*
 * Asks the user to confirm deleting a mail folder. The folder travels in the arguments bundle and
 * is read back in onAttach. Its name is filled into the title. Confirming adds a
 * DeleteFolderProgressDialog aimed at this dialog's own target fragment and request code.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

import park.hotm.email.app.R;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.ctrl.dialogs.DeleteFolderProgressDialog;
import ru.pelraro.data.entities.MailBoxFolder;

public class DeleteFolderDialog extends ChoiceDialog {


    /**
     * Read from the arguments in onAttach, so getTitle() and showDialog() work only after the
     * dialog is attached.
     */
    private MailBoxFolder folder;

    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        dialog.setArguments(buildArguments(folder));
        return dialog;
    }

    protected static Bundle buildArguments(MailBoxFolder folder) {
        Bundle args = createArguments(R.string.delete_folder, R.string.delete_folder_confirmation);
        args.putSerializable("folder", folder);
        return args;
    }

    @Override
    protected String getTitle() {
        // The title string from the base class is used as a format pattern with the folder's
        // display name as its argument.
        return String.format(super.getTitle(), folder.getName(getActivity()));
    }

    @Override
    protected void showDialog() {
        DeleteFolderProgressDialog progressDialog = DeleteFolderProgressDialog.newInstance(folder);
        progressDialog.setTarget(getTargetFragment(),
                RequestCode.from(getTargetRequestCode()));
        // Committed allowing state loss, so adding the progress dialog does not throw when the
        // host's state was already saved.
        getFragmentManager().beginTransaction()
                .add(progressDialog, "delete_folder_dialog")
                .commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        folder = (MailBoxFolder) getArguments().getSerializable("folder");
    }
}
