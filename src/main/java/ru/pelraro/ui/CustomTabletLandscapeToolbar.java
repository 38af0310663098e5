package ru.pelraro.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The toolbar of the main screen; on a tablet in landscape it spans the list and the mail and
 * collapses to the list's part while a meta-thread folder is open.
 */
public class CustomTabletLandscapeToolbar extends CustomToolbar {

    private boolean expanded = true;

    public CustomTabletLandscapeToolbar(Context context) {
        super(context);
    }

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            requestLayout();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }
}
