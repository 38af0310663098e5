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
 * Asks to save attachments of a mail to the account's cloud storage. No cloud storage service is
 * reachable from this program (MailFeature.SAVE_TO_CLOUD is off): the dialog says so and the
 * target hears a cancelled result.
 */
public class SaveToCloudDialog extends DialogFragment {

    static final String EXTRA_TITLE = "title";

    public void setTarget(Fragment fragment, RequestCode code) {
        setTargetFragment(fragment, code.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(EXTRA_TITLE))
                .setMessage(R.string.save_to_cloud_unavailable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                        }
                    }
                })
                .create();
    }
}
