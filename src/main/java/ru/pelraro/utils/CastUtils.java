package ru.pelraro.utils;

/**
 * Casts with a clear message when the object is not of the expected type.
 */
public final class CastUtils {

    private CastUtils() {
    }

    public static <T> T cast(Object object, Class<T> type) {
        if (!type.isInstance(object)) {
            throw new ClassCastException(object + " is not a " + type.getName());
        }
        return type.cast(object);
    }
}
