package ru.pelraro.mailbox.content;

import android.app.Activity;

import ru.pelraro.logic.content.AccessHolder;

/**
 * The access holder of a screen: content is read on its behalf while it is open.
 */
public class SimpleAccessor implements AccessHolder {
    private final Activity activity;

    public SimpleAccessor(Activity activity) {
        this.activity = activity;
    }

    public boolean isActive() {
        return !activity.isFinishing();
    }
}
