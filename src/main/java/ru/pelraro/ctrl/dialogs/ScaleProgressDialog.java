/*
 * A dialog fragment with an indeterminate spinner and a message, shown while attachment image
 * sizes are measured. The request comes in through setRequest; cancelling the dialog cancels that
 * request and then reports RESULT_CANCELED to the target fragment.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.cmd.ScaleRequest;

/**
 * Shown while the attached images are measured for scaling. Cancelling it cancels the request and
 * tells the target fragment (RESULT_CANCELED).
 */
public class ScaleProgressDialog extends DialogFragment {
    private ScaleRequest request;

    public static ScaleProgressDialog newInstance(Context context) {
        return new ScaleProgressDialog();
    }

    public void setRequest(ScaleRequest request) {
        this.request = request;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        // Indeterminate because this dialog knows no total amount of work.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.scale_attach_progress));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // With no request set there is nothing to cancel, but the target is still told.
        if (request != null) {
            request.cancel();
        }
        // The target and request code are whatever the caller gave setTargetFragment; with none
        // set, nobody is told.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }
}
