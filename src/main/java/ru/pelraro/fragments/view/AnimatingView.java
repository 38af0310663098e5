/*
 * Holds one drawable and registers as its callback, so the drawable's own invalidations redraw
 * this view. onDraw paints the drawable at whatever bounds it has been given. onSizeChanged tells
 * the listener the view's new size together with its position in the parent.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one drawable whose bounds an animation moves; a listener hears when the view's own
 * bounds change.
 */
public class AnimatingView extends View {

    private Drawable drawable;
    private OnBoundsChangedListener listener;

    public AnimatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimatingDrawable(Drawable drawable) {
        // Detaches the old drawable so its later invalidations no longer reach this view.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        invalidate();
    }

    public void setOnBoundsChangedListener(OnBoundsChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // View ignores invalidate and scheduling requests from drawables it doesn't recognise, so
        // the held drawable has to be verified here for its animation to show.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            // x and y come from getLeft/getTop, the position in the parent; a move without a size
            // change does not call the listener.
            listener.onBoundsChanged(getLeft(), getTop(), w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            // The bounds are set only from outside, and this view never resizes the drawable.
            drawable.draw(canvas);
        }
    }

    public interface OnBoundsChangedListener {
        void onBoundsChanged(int x, int y, int width, int height);
    }
}
