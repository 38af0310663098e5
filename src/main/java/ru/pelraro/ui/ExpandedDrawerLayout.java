package ru.pelraro.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import park.hotm.email.app.R;

/**
 * The main screen's drawer, which holds the folders.
 */
public class ExpandedDrawerLayout extends DrawerLayout {

    public ExpandedDrawerLayout(Context context) {
        super(context);
    }

    public ExpandedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The drawer's width: the screen's width less a toolbar's height, at most drawer_max_width.
     */
    public static int getDrawerWidth(Context context) {
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        return Math.min(screen - margin, context.getResources().getDimensionPixelSize(R.dimen.drawer_max_width));
    }
}
