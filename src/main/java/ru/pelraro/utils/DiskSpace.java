package ru.pelraro.utils;

import java.io.File;

/**
 * Free room on the storage a folder lies on.
 */
public final class DiskSpace {

    private DiskSpace() {
    }

    public static long getAvailableBytes(File folder) {
        return folder.getUsableSpace();
    }
}
