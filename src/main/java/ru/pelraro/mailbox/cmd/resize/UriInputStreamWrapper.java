/*
 * Opens a picture through the context's content resolver from a stored URI string; the timestamp
 * is used only in the error message.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture behind a content URI, with the time it was chosen.
 */
public class UriInputStreamWrapper implements InputStreamWrapper {
    private static final long serialVersionUID = 2725063914012406006L;

    private final String uri;
    private final long timestamp;

    public UriInputStreamWrapper(String uri, long timestamp) {
        this.uri = uri;
        this.timestamp = timestamp;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
        // A null stream from the resolver is turned into FileNotFoundException, so callers get
        // either a stream or an IOException, never null.
        if (in == null) {
            throw new FileNotFoundException(uri + " chosen at " + timestamp);
        }
        return in;
    }
}
