package ru.pelraro.uikit.toolbar;

import android.content.Context;
import android.view.ViewConfiguration;

import ru.pelraro.uikit.actionbar.ActionBarAnimator;

/**
 * The toolbar's answer to the content's scrolling.
 */
public final class ToolbarBehavior {

    private ToolbarBehavior() {
    }

    /**
     * Hides the toolbar when the content scrolls down past the touch slop, shows it again when it
     * scrolls up or back to the top.
     */
    public static class ScrollTracker {
        private final ActionBarAnimator host;
        private final int slop;
        private int lastY;

        public ScrollTracker(Context context, ActionBarAnimator host) {
            this.host = host;
            this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public void onScrollY(int y) {
            if (y <= 0 || y < lastY - slop) {
                host.setVisible(true, true);
            } else if (y > lastY + slop) {
                host.setVisible(false, true);
            }
            if (Math.abs(y - lastY) > slop || y <= 0) {
                lastY = y;
            }
        }
    }
}
