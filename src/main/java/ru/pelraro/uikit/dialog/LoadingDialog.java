package ru.pelraro.uikit.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal, endless progress dialog with a title and a message.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /** The message of an endless progress that can't be cancelled. */
    public void setProgressMessage(String message) {
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
    }

    public static LoadingDialog showLoading(Context context, String title, String message) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
