package ru.pelraro.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The program's toolbar, which hands out the view of its title.
 */
public class CustomToolbar extends Toolbar {

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text view showing the title; the toolbar makes it with its first title, so a toolbar
     * without one gets a blank title first.
     */
    public View getTitleView() {
        if (TextUtils.isEmpty(getTitle())) {
            setTitle(" ");
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), getTitle())) {
                return child;
            }
        }
        return null;
    }
}
