package ru.pelraro.uikit.actionbar;

/**
 * Shows and hides a screen's toolbar.
 */
public interface ActionBarAnimator {

    /** Shows the toolbar as it should be now (after the screen came back). */
    void refresh();

    /**
     * @param visible  whether the toolbar shows
     * @param animated whether the change is animated
     */
    void setVisible(boolean visible, boolean animated);

    boolean isVisible();

    /** Told when the toolbar should change its visibility. */
    interface Callback {
        void onVisibilityChanged(boolean visible);
    }

    class SimpleCallback implements Callback {
        @Override
        public void onVisibilityChanged(boolean visible) {
        }
    }
}
