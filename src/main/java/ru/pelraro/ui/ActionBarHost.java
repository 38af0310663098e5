package ru.pelraro.ui;

import android.graphics.drawable.Drawable;

import ru.pelraro.uikit.actionbar.ActionBarAnimator;

/**
 * A screen whose toolbar its fragments show and hide.
 */
public interface ActionBarHost {
    ActionBarAnimator getActionBarAnimator();

    ActionBarAnimator.Callback getActionBarCallback();

    /** The toolbar's navigation icon as the list wants it; the screen's mode may show another. */
    void setNavigationIcon(Drawable drawable);
}
