package ru.pelraro;

import android.content.Context;

import java.io.File;

/**
 * Where the program keeps files: the attachments opened from an account's mails lie in the
 * program's cache ("attachments"; the gallery keeps one folder per mail there).
 */
public class StorageDirectories {

    private final Context context;

    private StorageDirectories(Context context) {
        this.context = context;
    }

    public static StorageDirectories from(Context context) {
        return new StorageDirectories(context);
    }

    public File getAccountDirectory(String account) {
        return new File(context.getCacheDir(), "attachments");
    }
}
