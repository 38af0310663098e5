package ru.pelraro.utils;

import android.content.Context;

/**
 * Facts about the screen.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** At least 600 dp wide, as tablets and phones held sideways. */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }
}
