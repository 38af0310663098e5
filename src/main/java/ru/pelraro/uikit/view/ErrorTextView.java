/*
 * Turns the text red in its error state and back to the color it had when inflated.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label that turns red in its error state.
 */
public class ErrorTextView extends TextView {
    private int normalColor;
    private boolean errorState;

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured only once, so a color set later in code is lost when setErrorState(false)
        // restores this one.
        normalColor = getCurrentTextColor();
    }

    public void setErrorState(boolean error) {
        errorState = error;
        setTextColor(error ? Color.RED : normalColor);
    }

    public boolean isErrorState() {
        return errorState;
    }
}
