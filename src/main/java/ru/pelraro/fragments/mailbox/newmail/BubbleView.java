package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * An address shown as a bubble (an icon and the name); its mode says whether it is only shown
 * (0) or can be edited.
 */
public class BubbleView extends LinearLayout {

    private int mode;

    public BubbleView(Context context) {
        super(context);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
        setSelected(mode != 0);
    }
}
