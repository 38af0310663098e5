package ru.pelraro.data.cache;

import android.text.TextUtils;

/**
 * Builds the key a value is cached under from its parts.
 */
public class CacheKeyFactory {

    public static String key(String... parts) {
        return TextUtils.join("_", parts);
    }
}
