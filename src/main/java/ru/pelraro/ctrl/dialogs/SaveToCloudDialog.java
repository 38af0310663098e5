package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import park.hotm.email.app.R;
import ru.pelraro.ui.RequestCode;

/**
 * Stand-in for saving an attachment to the account's cloud storage, a service this program cannot
 * reach (MailFeature.SAVE_TO_CLOUD is off): it says so, and closing it reports RESULT_CANCELED to
 * its target.
 */
public class SaveToCloudDialog extends DialogFragment {

    public void setTarget(Fragment target, RequestCode requestCode) {
        setTargetFragment(target, requestCode.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.save_to_cloud_unable_to_upload_one)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }
}
