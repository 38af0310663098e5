/*
 * Runs work through SafeAsync tied to an activity. When SafeAsync reports an error, it shows a
 * long toast with the inflate-failure message and finishes that activity.
 */
package ru.pelraro.mailapp.webview;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;

import park.hotm.email.app.R;
import ru.pelraro.ui.fragments.utils.SafeAsync;
import ru.pelraro.utils.safeutils.SafeFunction;

public class BackgroundRunner {

    private final Activity activity;

    public BackgroundRunner(Activity activity) {
        this.activity = activity;
    }

    public void runInBackground(final Runnable runnable) {
        // The application context is passed rather than the activity. The runnable is wrapped in a
        // Callable that returns null, since it produces no value.
        SafeAsync.with(activity.getApplicationContext()).call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        }).onError(new SafeFunction<Throwable, Void>() {
            @Override
            public Void call(Throwable value) {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.webview_inflate_failed), Toast.LENGTH_LONG).show();
                activity.finish();
                return null;
            }
        }).execute();
    }
}
