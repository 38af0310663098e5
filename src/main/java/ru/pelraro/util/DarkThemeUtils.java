package ru.pelraro.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Whether the program shows its dark theme: it follows the system's night mode.
 */
public class DarkThemeUtils {

    public static boolean isDarkThemeEnabled(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
