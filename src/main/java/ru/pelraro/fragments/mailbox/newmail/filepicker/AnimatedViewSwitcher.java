package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

/**
 * Shows one of its children (the keyboard toggle's two icons); toggle switches to the other,
 * animated unless animation is off.
 */
public class AnimatedViewSwitcher extends ViewAnimator {

    public AnimatedViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnabled(boolean enabled) {
        setInAnimation(enabled ? AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in) : null);
        setOutAnimation(enabled ? AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out) : null);
    }

    public void displayChild(int index) {
        if (index < getChildCount() && index != getDisplayedChild()) {
            setDisplayedChild(index);
        }
    }

    public void toggle() {
        if (getChildCount() > 1) {
            setDisplayedChild(getDisplayedChild() == 0 ? 1 : 0);
        }
    }
}
