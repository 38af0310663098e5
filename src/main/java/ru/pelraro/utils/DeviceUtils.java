package ru.pelraro.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device the program runs on.
 */
public class DeviceUtils {

    /** A tablet: a screen of the large size class or more. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
