package ru.pelraro.uikit.actionbar;

import android.view.View;

/**
 * Makes the animator of a toolbar container inside a screen's root view.
 */
public final class ActionBarAnimators {

    private ActionBarAnimators() {
    }

    /**
     * @param animated whether the toolbar slides in and out; otherwise it just shows or hides
     */
    public static ActionBarAnimator create(View root, final View bar, final boolean animated) {
        return new ActionBarAnimator() {
            private boolean visible = true;

            @Override
            public void refresh() {
                setVisible(visible, false);
            }

            @Override
            public void setVisible(boolean show, boolean animate) {
                visible = show;
                if (bar == null) {
                    return;
                }
                bar.setVisibility(View.VISIBLE);
                float target = show ? 0f : -bar.getHeight();
                if (animated && animate) {
                    bar.animate().translationY(target).start();
                } else {
                    bar.setTranslationY(target);
                }
            }

            @Override
            public boolean isVisible() {
                return visible;
            }
        };
    }
}
