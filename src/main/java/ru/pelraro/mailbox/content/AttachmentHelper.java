package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachLink;

/**
 * Questions about an attachment asked by the attachment screens.
 */
public final class AttachmentHelper {

    private AttachmentHelper() {
    }

    /** An image: its MIME type is image/*. */
    public static boolean isImage(AttachInformation attach) {
        return attach != null && attach.getContentType() != null
                && attach.getContentType().toLowerCase(Locale.US).startsWith("image/");
    }

    /** No app on the device opens the attachment's MIME type. */
    public static boolean isUnsupportedAttachFormat(Context context, AttachInformation attach) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x"), attach.getContentType());
        return context.getPackageManager().queryIntentActivities(view, 0).isEmpty();
    }

    public static boolean isAttachLink(AttachInformation attach) {
        return attach instanceof AttachLink;
    }

    public static boolean isCloudAttach(AttachInformation attach) {
        return attach instanceof AttachCloud;
    }

    /** The lower-case extension of the file name without the dot, or "" when it has none. */
    public static String getExtension(AttachInformation attach) {
        String name = attach == null ? null : attach.getFullName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 || TextUtils.isEmpty(name.substring(dot + 1)) ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The attachment label (compose screen, mail view): the count and the files' total size. */
    public static String getAttachmentsLabelText(Context context, int count, java.util.List<?> files) {
        long size = 0;
        for (Object file : files) {
            if (file instanceof MailAttacheEntry) {
                size += ((MailAttacheEntry) file).getFileSizeInBytes();
            } else if (file instanceof AttachInformation) {
                size += ((AttachInformation) file).getFileSizeInBytes();
            }
        }
        return context.getResources().getQuantityString(park.hotm.email.app.R.plurals.attachments_count, count, count)
                + " (" + android.text.format.Formatter.formatShortFileSize(context, size) + ")";
    }
}
