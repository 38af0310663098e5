/*
 * Wraps a device path as a compose attachment: each call builds a fresh File, and the MIME type is
 * looked up from the extension after the last dot.
 */
package ru.pelraro.mailbox.content;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * An attachment that is a file on this device; its MIME type follows the file's extension.
 */
public class MailAttacheEntryLocalFile extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;
    private final String path;

    public MailAttacheEntryLocalFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public File getFile() {
        return new File(path);
    }

    @Override
    public String getContentType() {
        String name = getFullName();
        int dot = name.lastIndexOf('.');
        // A name like "Report.PDF" gives "pdf" for the lookup; a name with no dot, or an unknown
        // extension, falls back to application/octet-stream.
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash follow the path string alone, so two entries for one path match.
        return o instanceof MailAttacheEntryLocalFile && ((MailAttacheEntryLocalFile) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
