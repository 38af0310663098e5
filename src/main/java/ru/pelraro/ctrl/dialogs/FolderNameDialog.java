/*
 * The base for dialogs that ask for a folder name. Subclasses give the title, the starting text
 * and submit, which sends the name to the data manager. onCreateDialog puts an EditText into an
 * AlertDialog, and OK passes its text, untrimmed and possibly empty, to send. send calls submit
 * with a listener: a non-OK result shows a short toast, and otherwise the target fragment's
 * onActivityResult gets RESULT_OK.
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
import android.widget.EditText;
import android.widget.Toast;

import park.hotm.email.app.R;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutionListener;
import ru.pelraro.ui.RequestCode;

/**
 * Asks for a folder's name; once the mail service took it, the target fragment gets RESULT_OK
 * under the dialog's request code. A refusal shows a message.
 */
public abstract class FolderNameDialog extends DialogFragment {

    public void setResultTarget(Fragment fragment, RequestCode code) {
        setTargetFragment(fragment, code.id());
    }

    protected abstract int getTitleRes();

    protected abstract String getInitialName();

    /** Sends the name to the mail service. */
    protected abstract void submit(CommonDataManager dataManager, String name, ExecutionListener listener);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText name = new EditText(getActivity());
        // A fixed id lets the view system keep the typed text when the dialog is recreated.
        name.setId(R.id.folder_name_field);
        name.setText(getInitialName());
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleRes())
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(name.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void send(String name) {
        // Captured before submit, because the dialog closes on the OK press. The listener then
        // needs no live fragment.
        final Context context = getActivity().getApplicationContext();
        final Fragment target = getTargetFragment();
        final int code = getTargetRequestCode();
        submit(CommonDataManager.from(context), name, new ExecutionListener() {
            @Override
            public void onCommandComplete(Command command) {
                // A refusal only shows a toast, and the target gets no RESULT_CANCELED.
                if (!(command.getResult() instanceof CommandStatus.OK)) {
                    Toast.makeText(context, R.string.folder_name_error, Toast.LENGTH_SHORT).show();
                } else if (target != null && target.isAdded()) {
                    target.onActivityResult(code, Activity.RESULT_OK, null);
                }
            }
        });
    }
}
