package ru.pelraro.ui.fragments.view.window;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Colours a screen's status bar with its theme's dark primary colour.
 */
public class SystemBarsStyler {

    public static void style(Activity activity) {
        TypedValue color = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, color, true)) {
            activity.getWindow().setStatusBarColor(color.data);
        }
    }
}
