package ru.pelraro.fragments.utils;

import android.app.Activity;

/**
 * Runs an action for a screen on its main thread, unless the screen is closing by then.
 */
public class ActivityRunner {
    private final Activity activity;
    private Runnable action;

    private ActivityRunner(Activity activity) {
        this.activity = activity;
    }

    public static ActivityRunner with(Activity activity) {
        return new ActivityRunner(activity);
    }

    public ActivityRunner then(Runnable action) {
        this.action = action;
        return this;
    }

    public void start() {
        if (activity != null && action != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        action.run();
                    }
                }
            });
        }
    }
}
