package ru.pelraro.utils;

import android.content.Context;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File sizes as text, safe file names and the MIME type of a file.
 */
public final class FileSizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileSizeFormatter() {
    }

    /** E.g. 512 gives "512 B", 1536 gives "1.5 KB". */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /** The short form of the platform, as in a download's "x / y". */
    public static String formatProgressSize(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    /** Replaces the characters a file name cannot hold with "_". */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * The MIME type known for the file's extension; failing that, the one its first bytes show
     * when guessFromContent is set; else the fallback.
     */
    public static String getMimeType(File file, boolean guessFromContent, String fallback) {
        String name = file.getName();
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null && guessFromContent) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                type = URLConnection.guessContentTypeFromStream(in);
            } catch (IOException e) {
                type = null;
            }
        }
        return type != null ? type : fallback;
    }
}
