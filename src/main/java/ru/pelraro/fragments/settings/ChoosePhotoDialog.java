/*
 * The ChoosePhotoActions passed in become list rows in the same order, under the given title
 * resource. A tap calls the target fragment's onActivityResult directly, with the request code
 * stored by setTarget, so no activity result is involved. The target must be set before the dialog
 * is shown, or taps deliver nothing.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import ru.pelraro.ui.RequestCode;

/**
 * Lists the photo sources. The one tapped goes back to the target fragment as a RESULT_OK with
 * the action in "extra_item_click_action".
 */
public class ChoosePhotoDialog extends DialogFragment {

    public static ChoosePhotoDialog newInstance(int title, String message, ChoosePhotoActions[] actions) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("message", message);
        // An enum array is Serializable, so the actions stay in the arguments when the dialog is
        // recreated.
        args.putSerializable("actions", actions);
        ChoosePhotoDialog dialog = new ChoosePhotoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setTarget(Fragment target, RequestCode requestCode) {
        setTargetFragment(target, requestCode.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rows are built from this same array, so which indexes the action that was tapped.
        final ChoosePhotoActions[] actions = (ChoosePhotoActions[]) getArguments().getSerializable("actions");
        String[] items = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            items[i] = getString(actions[i].getTitle());
        }
        // An AlertDialog shows either a message or a list; the list is what is chosen from.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            // The receiver tells this result apart by getTargetRequestCode, the id
                            // that setTarget stored, and reads the ChoosePhotoActions from the
                            // extra.
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    new Intent().putExtra("extra_item_click_action", actions[which]));
                        }
                    }
                })
                .create();
    }
}
