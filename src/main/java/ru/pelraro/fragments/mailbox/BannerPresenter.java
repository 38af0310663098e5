package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The footer under a mail's body: one view per slot (the suggested replies, the footer card, the
 * ad bars), stacked in the order of the slot kinds, over a reserved space at the bottom (for the
 * reply button).
 */
public class BannerPresenter<P extends Enum<P> & SlotDelegate.Provider> {

    /**
     * The mail view the footer belongs to.
     */
    public interface Listener {
        boolean isActive();
    }

    private final Listener listener;
    private final LinearLayout footer;
    private final TreeMap<P, View> slots = new TreeMap<>();
    private final Map<View, RectF> bannerRects = new HashMap<>();

    public BannerPresenter(Activity activity, Listener listener) {
        this.listener = listener;
        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The slot shows the view (a bound ad or card), in place of what it showed before.
     */
    public void bind(View view, P slot) {
        release(slot);
        View placed = slot.getDelegate().place(view);
        slots.put(slot, placed);
        if (placed.getParent() instanceof ViewGroup) {
            ((ViewGroup) placed.getParent()).removeView(placed);
        }
        footer.addView(placed, slots.headMap(slot).size(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSlotView(View view, P slot) {
        bind(view, slot);
    }

    public void release(P slot) {
        View view = slots.remove(slot);
        if (view != null) {
            footer.removeView(view);
        }
    }

    public boolean hasSlot(P slot) {
        return slots.containsKey(slot);
    }

    /**
     * The space kept free under the slots.
     */
    public void setAdsHeight(int height) {
        footer.setPadding(footer.getPaddingLeft(), footer.getPaddingTop(), footer.getPaddingRight(), height);
    }

    public void setHeight(int height) {
        setAdsHeight(height);
    }

    public View getFooterView() {
        return footer;
    }

    public View getView() {
        return footer;
    }

    /**
     * The top of the slot's view within the footer; 0 for an empty slot.
     */
    public int getOffset(P slot) {
        View view = slots.get(slot);
        return view == null ? 0 : view.getTop();
    }

    public int getHeight(P slot) {
        View view = slots.get(slot);
        return view == null ? 0 : view.getHeight();
    }

    /**
     * Where a shown banner stands on screen, kept while the mail view is the active one (ad views
     * are counted from it).
     */
    public void trackBannerView(View banner, RectF rect) {
        if (listener.isActive()) {
            bannerRects.put(banner, new RectF(rect));
        } else {
            bannerRects.remove(banner);
        }
    }

    public void updateAnchor(View banner, RectF rect) {
        trackBannerView(banner, rect);
    }
}
