package ru.pelraro.view.letterview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A labelled line of address bubbles in a mail's header ("From", "To", "Cc"): the label comes
 * first, the bubbles after it, and an anchor view (such as the details toggle) last.
 */
public class LetterView extends LinearLayout {

    private View label;
    private View anchor;

    public LetterView(Context context) {
        super(context);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes all bubbles, the label and the anchor away. */
    public void clearAddresses() {
        removeAllViews();
        label = null;
        anchor = null;
    }

    /**
     * Puts the label first and the anchor last.
     */
    public void setLabelViews(View label, View anchor) {
        clearAddresses();
        detach(label);
        detach(anchor);
        super.addView(label, -1, generateDefaultLayoutParams());
        super.addView(anchor, -1, generateDefaultLayoutParams());
        this.label = label;
        this.anchor = anchor;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** A bubble goes before the anchor. */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, anchor == null ? -1 : indexOfChild(anchor), params);
    }
}
