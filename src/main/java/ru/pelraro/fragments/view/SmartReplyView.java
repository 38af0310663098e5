package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list of suggested replies under a mail.
 */
public class SmartReplyView extends RecyclerView {

    public SmartReplyView(Context context) {
        super(context);
    }

    public SmartReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
