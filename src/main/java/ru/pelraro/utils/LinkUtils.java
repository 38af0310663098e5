package ru.pelraro.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Telling web links from links that an app opens.
 */
public class LinkUtils {

    private LinkUtils() {
    }

    /**
     * True for a link with a scheme other than http and https (market://, intent:, an app's own
     * scheme); a link without a scheme is not an app link.
     */
    public static boolean isAppLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }
}
