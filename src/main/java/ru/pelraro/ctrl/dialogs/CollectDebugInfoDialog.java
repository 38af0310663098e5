/*
 * An indeterminate progress dialog with a fixed feedback message. Cancelling it cancels the
 * ScaleRequest handed to setScaleRequest.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.cmd.ScaleRequest;

/**
 * Shown while the debug information for a feedback mail is collected; cancelling it cancels the
 * collection.
 */
public class CollectDebugInfoDialog extends DialogFragment {
    /**
     * Held only in the instance, not in the arguments. After the fragment is recreated it stays
     * null until set again, so a cancel then stops nothing.
     */
    private ScaleRequest request;

    /**
     * The context is not used.
     */
    public static CollectDebugInfoDialog create(Context context) {
        return new CollectDebugInfoDialog();
    }

    public void setScaleRequest(ScaleRequest request) {
        this.request = request;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.feedback_collecting_debug_info));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (request != null) {
            request.cancel();
        }
    }
}
