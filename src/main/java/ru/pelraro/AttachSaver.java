package ru.pelraro;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where saved attachments go: the device's public download folder.
 */
public class AttachSaver {

    private AttachSaver() {
    }

    public static AttachSaver from(Context context) {
        return new AttachSaver();
    }

    public File getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
