/*
 * Builds the yes/no dialog for cancelling a mail's money transfer. It stores the transaction id
 * and send type in the dialog's arguments so whoever handles the choice can read them back.
 */
package ru.pelraro.ui;

import park.hotm.email.app.R;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;

/**
 * Asks whether to cancel the money transfer attached to a mail.
 */
public final class CancelMoneyTransactionDialog {

    private CancelMoneyTransactionDialog() {
    }

    public static ChoiceDialog create(String transactionId, String sendType) {
        ChoiceDialog dialog = ChoiceDialog.newInstance(R.string.cancel_transaction_title, R.string.cancel_transaction_message,
                R.string.yes, R.string.no);
        dialog.getArguments().putString("extra_tr_id", transactionId);
        dialog.getArguments().putString("send_type", sendType);
        return dialog;
    }
}
