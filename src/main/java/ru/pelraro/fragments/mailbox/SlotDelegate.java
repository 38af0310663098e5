package ru.pelraro.fragments.mailbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * How a view handed to one slot of the mail view's footer (BannerPresenter) is placed there.
 */
public interface SlotDelegate {

    /**
     * The view to add to the footer for the slot's view.
     */
    View place(View slotView);

    /**
     * A kind of footer slot that knows its delegate.
     */
    interface Provider {
        SlotDelegate getDelegate();
    }

    /**
     * Puts the view in the footer as it is.
     */
    class DefaultDelegate implements SlotDelegate {
        @Override
        public View place(View slotView) {
            return slotView;
        }
    }

    /**
     * Puts the view in a frame of the footer's full width.
     */
    class BlankFrameDelegate implements SlotDelegate {
        @Override
        public View place(View slotView) {
            FrameLayout frame = new FrameLayout(slotView.getContext());
            frame.addView(slotView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return frame;
        }
    }
}
