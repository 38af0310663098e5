package ru.pelraro.util.print;

import android.os.Build;

/**
 * Whether the device can print (the print framework came with Android 4.4).
 */
public final class PrintSupport {

    private PrintSupport() {
    }

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
