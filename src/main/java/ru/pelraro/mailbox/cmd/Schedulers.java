package ru.pelraro.mailbox.cmd;

import android.os.Handler;
import android.os.Looper;

/**
 * Observers that touch the UI are called through mainThread(): the code is posted to the main
 * looper, also when the caller is already on it.
 */
public final class Schedulers {

    private Schedulers() {
    }

    public static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Scheduler() {
            @Override
            public void execute(Runnable code) {
                handler.post(code);
            }
        };
    }
}
