/*
 * PublisherAdView: a stand-in for the banner view of Google's doubleclick ads SDK, an ad service
 * that is not served here. It loads nothing from any network: loadAd shows the banner the request
 * names (its custom targeting "title") as a plain placeholder box with that title. Pausing,
 * resuming or destroying it does nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PublisherAdView extends FrameLayout {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void loadAd(PublisherAdRequest request) {
        TextView box = new TextView(getContext());
        box.setText(request.getCustomTargeting().getString("title"));
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
