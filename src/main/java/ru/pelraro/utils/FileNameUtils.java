package ru.pelraro.utils;

/**
 * Parts of file names.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /** The text after the last dot, lower case; empty without a dot. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }
}
