package ru.pelraro.ui.fragments.view.toolbar.manager;

import android.app.Activity;
import android.view.View;

/**
 * Binds a screen's toolbar to it: the toolbar gets an id if it has none, which is returned.
 */
public class ToolbarBinder {

    public int bind(Activity activity, View toolbar) {
        if (toolbar.getId() == View.NO_ID) {
            toolbar.setId(View.generateViewId());
        }
        return toolbar.getId();
    }
}
