/*
 * Gives a chained builder over AlertDialog.Builder for a title (as a resource or as text), a
 * message or a list of entries, and one positive button. create returns the dialog without showing
 * it. show builds the dialog and shows it at once. The outer class holds no state and can't be
 * instantiated.
 */
package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The program's plain dialogs: a title, a message or a list of entries, and a button.
 */
public final class MailDialog {

    private MailDialog() {
    }

    public static class DialogBuilder {
        private final AlertDialog.Builder builder;

        public DialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public DialogBuilder setTitle(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * The listener's which argument is the index of the tapped entry in items, and tapping an
         * entry also dismisses the dialog.
         */
        public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textRes, listener);
            return this;
        }

        public Dialog create() {
            return builder.create();
        }

        /**
         * Each call creates and shows a new dialog and returns it, so the caller can dismiss it
         * later.
         */
        public Dialog show() {
            return builder.show();
        }
    }
}
