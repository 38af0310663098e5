/*
 * A yes/no alert with the feedback_closing_question message. Yes finishes the hosting activity. No
 * has a null listener, so it only closes the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import park.hotm.email.app.R;

/**
 * Asks whether to leave the feedback form without sending it; yes closes the screen.
 */
public class FeedbackClosingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.feedback_closing_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the whole activity, not just the dialog.
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
