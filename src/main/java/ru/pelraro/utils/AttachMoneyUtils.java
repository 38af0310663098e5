package ru.pelraro.utils;

/**
 * Casts of objects handed in by the framework (a host activity, an adapter's item) to the type
 * the code needs.
 */
public final class AttachMoneyUtils {

    private AttachMoneyUtils() {
    }

    /** The object as the type, or null when it is not one. */
    public static <T> T castOrNull(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /**
     * The object as the type; throws ClassCastException naming both when it is not one.
     */
    public static <T> T cast(Object object, Class<T> type) {
        if (!type.isInstance(object)) {
            throw new ClassCastException(object + " must implement " + type.getName());
        }
        return type.cast(object);
    }
}
