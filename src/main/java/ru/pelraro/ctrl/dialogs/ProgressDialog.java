/*
 * A dialog fragment that shows a message above a horizontal progress bar. The message, maximum and
 * progress are kept in fields, so values set before the dialog is built are applied in
 * onCreateDialog, and values set later also go straight to the live views.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a message over a progress bar; the message and the progress can be changed while
 * it shows.
 */
public class ProgressDialog extends DialogFragment {

    private TextView messageView;
    private ProgressBar progressBar;
    private CharSequence message;
    private int progress;
    private int max = 100;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // Sixteen density-independent pixels converted to pixels; at density 2.0 this is 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        messageView = new TextView(getActivity());
        messageView.setText(message);
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // The horizontal style gives a bar that setMax and setProgress drive, instead of the
        // default spinner.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        content.addView(messageView);
        content.addView(progressBar);
        return new AlertDialog.Builder(getActivity()).setView(content).create();
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // The view exists only after onCreateDialog has run; until then the field alone keeps the
        // value for it.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMax(int max) {
        this.max = max;
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * False while no dialog has been created yet.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }
}
