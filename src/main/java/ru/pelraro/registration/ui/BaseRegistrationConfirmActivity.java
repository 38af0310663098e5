package ru.pelraro.registration.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

/**
 * A registration screen that shows one progress dialog at a time over its steps: an endless one
 * while a request runs, or one with a bar and a cancel button for an upload.
 */
public abstract class BaseRegistrationConfirmActivity extends AppCompatActivity {

    private ProgressDialog progress;

    public void showProgress(String message) {
        dismissProgress();
        progress = new ProgressDialog(this);
        progress.setMessage(message);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
    }

    public void showProgress(String title, String message, String cancel, DialogInterface.OnClickListener onCancel) {
        dismissProgress();
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, onCancel);
        progress.show();
    }

    /** Moves the bar of the dialog shown to progress of total. */
    public void updateProgress(long progress, long total) {
        if (this.progress != null && total > 0) {
            this.progress.setProgress((int) (progress * 100 / total));
        }
    }

    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
}
