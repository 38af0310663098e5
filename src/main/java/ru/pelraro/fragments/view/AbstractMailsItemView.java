package ru.pelraro.fragments.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * An item of the mail list (a mail or a banner among the mails), with a divider.
 */
public abstract class AbstractMailsItemView extends LinearLayout {

    /** Where the item's divider is drawn. */
    public enum DividerAlignment {
        TOP, BOTTOM
    }

    private DividerAlignment dividerAlignment = DividerAlignment.BOTTOM;

    public AbstractMailsItemView(Context context) {
        super(context);
    }

    public void setDividerAlignment(DividerAlignment alignment) {
        dividerAlignment = alignment;
        setShowDividers(alignment == DividerAlignment.TOP ? SHOW_DIVIDER_BEGINNING : SHOW_DIVIDER_END);
    }
}
