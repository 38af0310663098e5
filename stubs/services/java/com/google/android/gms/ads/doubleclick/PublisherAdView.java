/*
 * PublisherAdView: a stand-in for the banner view of Google's doubleclick ads SDK, an ad service
 * that is not served here. It is an empty view: it loads and shows nothing, and pausing or
 * resuming it does nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

public class PublisherAdView extends FrameLayout {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }
}
