package ru.pelraro.fragments.utils;

import android.view.View;

/**
 * Shows and hides a block of a screen (the details of a mail's header); each answers whether the
 * block changed.
 */
public class HiddenBlockToggler {

    private final View block;

    public HiddenBlockToggler(View block) {
        this.block = block;
    }

    public boolean show() {
        if (block.getVisibility() == View.VISIBLE) {
            return false;
        }
        block.setVisibility(View.VISIBLE);
        return true;
    }

    public boolean hide() {
        if (block.getVisibility() == View.GONE) {
            return false;
        }
        block.setVisibility(View.GONE);
        return true;
    }
}
