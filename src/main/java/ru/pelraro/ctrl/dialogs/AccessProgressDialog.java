/*
 * A non-cancelable, indeterminate progress dialog whose subclasses start their work in
 * showLoginDialog. onCreate calls showLoginDialog only when there is no saved state, so a
 * recreated dialog does not start the work a second time. The work goes to the hosting activity,
 * which must implement AccessProcessor, through executeAccessEvent. The title and message are
 * string resource ids that createProgressArguments stores in the arguments.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * A progress dialog that runs an access event through its screen (an AccessProcessor) while it
 * shows; the work starts once, when the dialog is first created.
 */
public abstract class AccessProgressDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    /**
     * @param titleRes 0 for none
     */
    protected static Bundle createProgressArguments(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt(TITLE, titleRes);
        args.putInt(MESSAGE, messageRes);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button and touches outside cannot close it, so a subclass must dismiss it when
        // its work ends.
        setCancelable(false);
        if (savedInstanceState == null) {
            showLoginDialog();
        }
    }

    /**
     * Starts the dialog's work.
     */
    protected abstract void showLoginDialog();

    /**
     * Casts the activity, so a host that does not implement AccessProcessor fails here with a
     * ClassCastException.
     */
    protected void executeAccessEvent(AccessCallBack event) {
        ((AccessProcessor) getActivity()).process(event);
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // A title id of 0 leaves the dialog without a title. The message id is used without such a
        // check, so it must name a real string.
        int title = getArguments().getInt(TITLE);
        if (title != 0) {
            dialog.setTitle(title);
        }
        dialog.setMessage(getString(getArguments().getInt(MESSAGE)));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
