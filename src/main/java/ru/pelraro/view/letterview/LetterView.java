package ru.pelraro.view.letterview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A labelled line of address bubbles in a mail's header ("From", "To", "Cc"): the label comes
 * first, the bubbles after it.
 */
public class LetterView extends LinearLayout {

    private View label;

    public LetterView(Context context) {
        super(context);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes all bubbles and the label away. */
    public void clearAddresses() {
        removeAllViews();
        label = null;
    }

    /**
     * Puts the label first; the anchor is the view the block's details hang on (not shown here).
     */
    public void setLabelViews(View label, View anchor) {
        if (this.label != null) {
            removeView(this.label);
        }
        this.label = label;
        if (label.getParent() instanceof ViewGroup) {
            ((ViewGroup) label.getParent()).removeView(label);
        }
        addView(label, 0);
    }
}
