/*
 * Confirms deletion of the filters whose account and ids are stored in the arguments. OK calls
 * delete, which asks the data manager to delete them and waits for the command to end. A result
 * other than CommandStatus.OK shows a short toast. On success the target fragment's
 * onActivityResult gets the stored request code, RESULT_OK and no Intent. Cancel only closes the
 * dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import park.hotm.email.app.R;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutionListener;
import ru.pelraro.ui.RequestCode;

/**
 * Asks before filters of an account are deleted; once the mail service deleted them, the target
 * fragment gets RESULT_OK under the dialog's request code. A failure shows a message.
 */
public class FilterDeleteDialog extends DialogFragment {

    public static FilterDeleteDialog newInstance(String account, String[] ids) {
        FilterDeleteDialog dialog = new FilterDeleteDialog();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putStringArray("ids", ids);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A null code throws on id().
     */
    public void setResultTarget(Fragment fragment, RequestCode code) {
        setTargetFragment(fragment, code.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter_delete)
                .setMessage(R.string.filter_delete_confirmation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void delete() {
        // The application context, target and code are captured before the request starts. The
        // dialog closes on the button press and may be detached by the time the listener runs.
        final Context context = getActivity().getApplicationContext();
        final Fragment target = getTargetFragment();
        final int code = getTargetRequestCode();
        CommonDataManager.from(context).deleteFilters(getArguments().getString("account"), getArguments().getStringArray("ids"),
                new ExecutionListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        // A failure only shows a toast. The target hears nothing, not even
                        // RESULT_CANCELED.
                        if (!(command.getResult() instanceof CommandStatus.OK)) {
                            Toast.makeText(context, R.string.filter_delete_error, Toast.LENGTH_SHORT).show();
                        } else if (target != null && target.isAdded()) {
                            target.onActivityResult(code, Activity.RESULT_OK, null);
                        }
                    }
                });
    }
}
