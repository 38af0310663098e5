package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;

import java.io.Serializable;

import park.hotm.email.app.R;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * Shows the dialog that stands while a change of mails is on its way to the mail service.
 */
public class WaitForActionDialogComplereFactory implements Serializable {

    private static final long serialVersionUID = 2093776011906434106L;

    public Dialog show(Context context) {
        return LoadingDialog.showLoading(context, null, context.getString(R.string.mailview_wait_for_action));
    }
}
