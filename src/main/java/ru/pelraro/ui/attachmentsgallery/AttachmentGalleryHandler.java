package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import ru.pelraro.utils.FileSizeFormatter;

/**
 * Builds the intents that hand a downloaded attachment to other apps: one to view it, one to
 * share it. The file goes out as a content URI of the program's file provider, readable by the
 * receiver.
 */
public class AttachmentGalleryHandler {

    private static final String AUTHORITY = "park.hotm.email.app.files";

    private final Context context;
    private final String mimeType;

    public AttachmentGalleryHandler(Context context) {
        this(context, null);
    }

    public AttachmentGalleryHandler(Context context, String mimeType) {
        this.context = context;
        this.mimeType = mimeType;
    }

    public Intent buildViewIntent(File file) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(toUri(file), typeOf(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public Intent buildShareIntent(File file) {
        return new Intent(Intent.ACTION_SEND)
                .setType(typeOf(file))
                .putExtra(Intent.EXTRA_STREAM, toUri(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private String typeOf(File file) {
        return mimeType != null ? mimeType : FileSizeFormatter.getMimeType(file, true, "*/*");
    }

    private Uri toUri(File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
