/*
 * Shows a two-row list of attach sources and starts the chosen one from the target fragment, so
 * the result goes to that fragment's onActivityResult and not to this dialog.
 * setTargetFragment(Fragment, RequestCode) has to be called before the dialog is shown; without a
 * target, a tap starts nothing. Row 0 opens the system's file chooser. Row 1 starts the camera
 * only when the target implements PhotoFileListener.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import park.hotm.email.app.R;

import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.fragments.settings.PhotoFileListener;
import ru.pelraro.ui.RequestCode;

/**
 * Where to attach a file from: a file another app gives (the system's picker), or a photo taken
 * now. The choice is started from the target fragment, so the file comes back to it
 * (GET_ATTACH_FROM_ANOTHER_APP, TAKE_PHOTO).
 */
public class FilePickerFragment extends DialogFragment {

    /**
     * The values are stored under the keys "login", "has_money", "scheduled" and "send_type"; they
     * are kept in the arguments, so they survive the fragment being recreated.
     */
    public static FilePickerFragment newInstance(String login, boolean hasMoney, boolean scheduled, String sendType) {
        FilePickerFragment fragment = new FilePickerFragment();
        Bundle args = new Bundle();
        args.putString("login", login);
        args.putBoolean("has_money", hasMoney);
        args.putBoolean("scheduled", scheduled);
        args.putString("send_type", sendType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setTargetFragment(Fragment fragment, RequestCode requestCode) {
        setTargetFragment(fragment, requestCode.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = {getString(R.string.attach_from_another_app), getString(R.string.attach_take_photo)};
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.attach_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target is looked up at tap time, so a target that was never set ends
                        // the tap here.
                        Fragment target = getTargetFragment();
                        if (target == null) {
                            return;
                        }
                        // which is the index into items: 0 means another app and any other row
                        // means the camera.
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            // Starting from the target routes the result to the target under
                            // GET_ATTACH_FROM_ANOTHER_APP after this dialog is gone.
                            target.startActivityForResult(Intent.createChooser(intent, getString(R.string.attach_title)),
                                    RequestCode.GET_ATTACH_FROM_ANOTHER_APP.id());
                        } else if (target instanceof PhotoFileListener) {
                            // Passing true skips GetPhotoFromCamera's no-camera failure, so the
                            // target is told the photo file's path and then gets TAKE_PHOTO.
                            new GetPhotoFromCamera(true).getPhoto(target, (PhotoFileListener) target);
                        }
                    }
                }).create();
    }
}
