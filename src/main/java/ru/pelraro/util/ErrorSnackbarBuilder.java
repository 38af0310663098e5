package ru.pelraro.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short error message at the bottom of the screen. (The design library's Snackbar is not
 * in the build; a toast shows the same text.)
 */
public class ErrorSnackbarBuilder {

    private final Context context;

    private ErrorSnackbarBuilder(Context context) {
        this.context = context;
    }

    public static ErrorSnackbarBuilder from(Context context) {
        return new ErrorSnackbarBuilder(context);
    }

    public Message newMessage() {
        return new Message();
    }

    /** The error as a snackbar of the host, or a toast without one. */
    public SnackbarBuilder.Builder newSnackbar() {
        return SnackbarBuilder.from(context).newSnackbar();
    }

    /** An error message; it shows long anyway. */
    public Message error() {
        return new Message();
    }

    public class Message {
        private CharSequence text;

        public Message setText(int text) {
            this.text = context.getText(text);
            return this;
        }

        public Message message(String text) {
            this.text = text;
            return this;
        }

        public Message longDuration() {
            return this;
        }

        public void show() {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }
}
