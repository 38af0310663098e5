/*
 * Keeps one framework AlertDialog behind show, dismiss and isShowing. The private constructor
 * leaves DialogBuilder.create as the only way to get an instance. DialogBuilder forwards title,
 * message, cancelability and two buttons to an AlertDialog.Builder.
 */
package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain alert dialog put together by its DialogBuilder.
 */
public class BuiltDialog {
    /**
     * Built once by create, so show after dismiss shows this same dialog again.
     */
    private final AlertDialog dialog;

    private BuiltDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static class DialogBuilder {
        private final AlertDialog.Builder builder;

        public DialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Takes a string resource ID, while setMessage takes the text itself.
         */
        public DialogBuilder setTitle(int title) {
            builder.setTitle(title);
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /**
         * A null listener still shows the button; pressing it only dismisses the dialog.
         */
        public DialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public DialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Each call builds a new AlertDialog from the builder's current settings.
         */
        public BuiltDialog create() {
            return new BuiltDialog(builder.create());
        }
    }
}
