package ru.pelraro.utils;

/**
 * Casts that may fail without an exception.
 */
public final class AttachMoneyUtils {

    private AttachMoneyUtils() {
    }

    /** The object as the type, or null when it is not one. */
    public static <T> T castOrNull(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
