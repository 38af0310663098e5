package ru.pelraro.ctrl.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.RequestCode;

/**
 * A question with a title and a message; the positive answer runs showDialog().
 */
public class ChoiceDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    protected static Bundle createArguments(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt(TITLE, titleRes);
        args.putInt(MESSAGE, messageRes);
        return args;
    }

    protected String getTitle() {
        return getString(getArguments().getInt(TITLE));
    }

    /**
     * Run when the user agreed.
     */
    protected void showDialog() {
    }

    /**
     * The result goes to the fragment's onActivityResult with the code's number.
     */
    public void setResultTarget(Fragment fragment, RequestCode code) {
        setTargetFragment(fragment, code.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getArguments().getInt(MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
