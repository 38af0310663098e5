package ru.pelraro.fragments.mailbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Shows a fragment's request when its screen has no snackbar of its own: a message alone as a
 * toast, a message with an action as a small dialog whose button runs the action. (The design
 * library's Snackbar is not in the build.)
 */
public class MailboxAccessDispatcher {

    private final Fragment fragment;

    private MailboxAccessDispatcher(Fragment fragment) {
        this.fragment = fragment;
    }

    public static MailboxAccessDispatcher from(Fragment fragment) {
        return new MailboxAccessDispatcher(fragment);
    }

    public void showSnackbar(final MailboxAccessRequest request) {
        if (fragment.getActivity() == null) {
            return;
        }
        if (request.getAction() == null) {
            Toast.makeText(fragment.getActivity(), request.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(request.getMessage())
                .setPositiveButton(request.getActionText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.getAction().onClick(null);
                    }
                })
                .show();
    }
}
