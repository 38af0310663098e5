package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The script added to a mail's body reports the page's height to the mail view through this
 * bridge (registered as "MessageRenderJsBridge"): once when the page is laid out, then on every
 * change.
 */
public class MessageRenderJsBridge {

    private static final String SCRIPT = "<script type=\"text/javascript\">(function(){"
            + "var last=-1;function report(first){var h=document.body?document.body.scrollHeight:0;"
            + "if(h!==last){last=h;if(window.MessageRenderJsBridge){"
            + "if(first){MessageRenderJsBridge.onContentHeightSet(h);}else{MessageRenderJsBridge.onContentHeightChanged(h);}}}}"
            + "window.addEventListener('load',function(){report(true);setInterval(function(){report(false);},500);});"
            + "})();</script>";

    private final HeaderViewController.Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MessageRenderJsBridge(HeaderViewController.Listener listener) {
        this.listener = listener;
    }

    /**
     * The body with the reporting script after it.
     */
    public static String appendScripts(Context context, String html) {
        return (html == null ? "" : html) + SCRIPT;
    }

    @JavascriptInterface
    public void onContentHeightSet(final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentHeightSet(height);
            }
        });
    }

    @JavascriptInterface
    public void onContentHeightChanged(final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentHeightChanged(height);
            }
        });
    }
}
