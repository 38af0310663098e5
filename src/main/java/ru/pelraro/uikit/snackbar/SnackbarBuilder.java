package ru.pelraro.uikit.snackbar;

import android.app.Activity;
import android.widget.Toast;

/**
 * A short message at the bottom of a screen. (The design library's Snackbar is not in the build; a
 * toast shows the same text.)
 */
public class SnackbarBuilder {

    private final Activity activity;
    private CharSequence text;

    public SnackbarBuilder(Activity activity) {
        this.activity = activity;
    }

    public SnackbarBuilder setMessageRes(int textId) {
        text = activity.getString(textId);
        return this;
    }

    public SnackbarBuilder setMessageText(CharSequence text) {
        this.text = text;
        return this;
    }

    public void show() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
