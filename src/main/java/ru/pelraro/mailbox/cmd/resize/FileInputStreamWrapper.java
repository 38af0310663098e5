/*
 * Opens a new stream on the stored file path each time open() is called; the caller owns the
 * stream and closes it, and the context is not used.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture in a file.
 */
public class FileInputStreamWrapper implements InputStreamWrapper {
    private static final long serialVersionUID = -6466211936716102287L;

    private final String path;

    public FileInputStreamWrapper(String path) {
        this.path = path;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        return new FileInputStream(path);
    }
}
