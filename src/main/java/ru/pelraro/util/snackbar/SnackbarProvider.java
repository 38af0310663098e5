/*
 * Each from call returns a new provider and does not use the context. Each builder call returns a
 * new SnackbarBuilder for the given activity, so no builder is reused.
 */
package ru.pelraro.util.snackbar;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.uikit.snackbar.SnackbarBuilder;

/**
 * Hands out the builders of the screens' short messages.
 */
public class SnackbarProvider {

    private final Snackbars snackbars = new Snackbars();

    public static SnackbarProvider from(Context context) {
        return new SnackbarProvider();
    }

    public Snackbars getSnackbars() {
        return snackbars;
    }

    public static class Snackbars {
        public SnackbarBuilder builder(Activity activity) {
            return new SnackbarBuilder(activity);
        }
    }
}
