package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.RequestCode;

/**
 * A yes/no question. The answer goes to the target fragment's onActivityResult: RESULT_OK for the
 * positive button, RESULT_CANCELED for the negative one or a cancel.
 */
public class ChoiceDialog extends DialogFragment {

    /**
     * All four values are string resource ids. A title or message of 0 leaves that part out.
     */
    public static ChoiceDialog newInstance(int title, int message, int positive, int negative) {
        ChoiceDialog dialog = new ChoiceDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("positive", positive);
        args.putInt("negative", negative);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Gives subclasses the same argument keys, with the platform's OK and Cancel as button labels.
     */
    protected static Bundle createArguments(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        args.putInt("positive", android.R.string.ok);
        args.putInt("negative", android.R.string.cancel);
        return args;
    }

    protected String getTitle() {
        return getString(getArguments().getInt("title"));
    }

    /**
     * Run when the user agreed, before the target hears RESULT_OK.
     */
    protected void showDialog() {
    }

    /**
     * The result goes to the fragment's onActivityResult with the code's number.
     */
    public void setResultTarget(Fragment fragment, RequestCode code) {
        // Same effect as the overload below. A null RequestCode throws on id().
        setTargetFragment(fragment, code.id());
    }

    public void setTargetFragment(Fragment fragment, RequestCode requestCode) {
        setTargetFragment(fragment, requestCode.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only the title and message are checked for 0. The button ids are used as given.
        if (args.getInt("title") != 0) {
            builder.setTitle(getTitle());
        }
        if (args.getInt("message") != 0) {
            builder.setMessage(args.getInt("message"));
        }
        // Each button ends in sendResult, so the answer goes straight to the target's
        // onActivityResult with no Intent.
        return builder.setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showDialog runs first, so a subclass finishes its work before the target hears
                // RESULT_OK.
                showDialog();
                sendResult(Activity.RESULT_OK);
            }
        }).setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(Activity.RESULT_CANCELED);
            }
        }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or an outside touch reports the same RESULT_CANCELED as the negative
        // button.
        sendResult(Activity.RESULT_CANCELED);
    }

    protected void sendResult(int resultCode) {
        Fragment target = getTargetFragment();
        // Without a target fragment the answer is dropped.
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
