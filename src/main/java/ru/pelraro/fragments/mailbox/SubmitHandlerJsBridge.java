package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * A form in a mail's body tells the mail view through this bridge (registered as
 * "SubmitHandlerJsBridge") that it was submitted.
 */
public class SubmitHandlerJsBridge {

    private final HeaderViewController.Listener listener;
    private final Handler handler;

    public SubmitHandlerJsBridge(HeaderViewController.Listener listener, Context context) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void onSubmit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSubmitClick();
            }
        });
    }
}
