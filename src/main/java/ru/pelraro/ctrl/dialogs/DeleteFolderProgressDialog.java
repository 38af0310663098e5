/*
 * An AccessProgressDialog, with no title and the operation_is_in_progress message, that deletes
 * the folder stored in its arguments. On first creation it hands a DeleteFolderEvent to the
 * hosting activity's AccessProcessor. The event's access asks the data manager to delete the
 * folder, and onComplete then gets the dialog and the finished command. There it shows an error
 * snackbar on failure, reports the outcome to the target fragment and dismisses the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorSnackbarBuilder;

/**
 * Deletes a folder on the mail service while it shows; the target fragment, if any, gets
 * RESULT_OK or RESULT_CANCELED with the request code, and a failure is shown.
 */
public class DeleteFolderProgressDialog extends AccessProgressDialog {

    public static DeleteFolderProgressDialog newInstance(MailBoxFolder folder) {
        DeleteFolderProgressDialog dialog = new DeleteFolderProgressDialog();
        Bundle args = createProgressArguments(0, R.string.operation_is_in_progress);
        args.putSerializable("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    public void setTarget(Fragment fragment, RequestCode code) {
        // If either argument is null, no target is set, so the outcome reaches no fragment.
        if (fragment != null && code != null) {
            setTargetFragment(fragment, code.id());
        }
    }

    MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    protected void showLoginDialog() {
        executeAccessEvent(new DeleteFolderEvent(this));
    }

    /**
     * Static, so it holds the dialog only through its base class, which supplies
     * getFragmentOrThrow and getDataManagerOrThrow.
     */
    private static class DeleteFolderEvent extends DialogFragmentAccessEvent<DeleteFolderProgressDialog> {

        private static final long serialVersionUID = 1L;

        DeleteFolderEvent(DeleteFolderProgressDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor processor) throws AccessibilityException {
            getDataManagerOrThrow().deleteFolder(processor, getFragmentOrThrow().getFolder(), this);
        }

        @Override
        public void onComplete(@NonNull DeleteFolderProgressDialog dialog, Command command) {
            // Any status that CommandStatusHelper does not judge OK counts as a failure and is
            // reported as RESULT_CANCELED.
            boolean ok = CommandStatusHelper.statusOK(command.getResult());
            // getContext is null once the dialog is detached, and then the snackbar is skipped.
            if (!ok && dialog.getContext() != null) {
                ErrorSnackbarBuilder.from(dialog.getContext()).error().message(dialog.getString(R.string.folder_delete_error))
                        .longDuration().show();
            }
            Fragment target = dialog.getTargetFragment();
            if (target != null) {
                target.onActivityResult(dialog.getTargetRequestCode(), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            // Lets the dialog close even when the completion arrives after the activity has saved
            // its state.
            dialog.dismissAllowingStateLoss();
        }
    }
}
