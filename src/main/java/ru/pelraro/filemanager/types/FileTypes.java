/*
 * Answers whether an extension names an audio file, by lookup in a fixed set.
 */
package ru.pelraro.filemanager.types;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Kinds of files by their extension.
 */
public final class FileTypes {

    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "ogg", "oga", "wav", "m4a", "aac", "amr", "flac", "mid", "midi", "3gp"));

    private FileTypes() {
    }

    public static boolean isAudioExtension(String extension) {
        // Case-insensitive and without a dot: "MP3" gives true, while ".mp3" and null give false.
        return extension != null && AUDIO.contains(extension.toLowerCase(Locale.ROOT));
    }
}
