package ru.pelraro.util.immerse;

import android.view.View;

/**
 * Immersive viewing: the bars over the content (e.g. a toolbar) are hidden or shown together.
 */
public class ImmerseEffect {

    private final View[] bars;
    private boolean shown = true;

    public ImmerseEffect(View... bars) {
        this.bars = bars;
    }

    /** An effect over no bars of its own. */
    public static ImmerseEffect createDefault() {
        return new ImmerseEffect();
    }

    public void setShown(boolean shown) {
        this.shown = shown;
        for (View bar : bars) {
            bar.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShown() {
        return shown;
    }
}
