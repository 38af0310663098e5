package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import park.hotm.email.app.R;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;

/**
 * Binds the small preview of an attachment: the icon of its file type on the type's background,
 * or its extension written out when the type has no icon.
 */
public class AttachViewHelper {

    private final Context context;
    private final ImageLoader imageLoader;

    public AttachViewHelper(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void bindPreview(View container, AttachInformation attach) {
        FileType type = (FileType) new FileTypeDetector().getFileType(AttachmentHelper.getExtension(attach), context);
        View preview = container.findViewById(R.id.preview_container);
        ImageView icon = (ImageView) container.findViewById(R.id.attachment_icon);
        TextView extension = (TextView) container.findViewById(R.id.preview_default_extension);
        preview.setBackgroundResource(type.getBackground());
        if (type.getRes() == 0) {
            icon.setImageDrawable(null);
            extension.setText(getExtensionLabel(attach));
            extension.setVisibility(View.VISIBLE);
        } else {
            icon.setImageResource(type.getRes());
            extension.setVisibility(View.INVISIBLE);
        }
    }

    /** True once bindPreview put an icon or an extension label into the container. */
    public static boolean hasPreview(View container, AttachInformation attach) {
        ImageView icon = (ImageView) container.findViewById(R.id.attachment_icon);
        View extension = container.findViewById(R.id.preview_default_extension);
        return attach != null && (icon.getDrawable() != null || extension.getVisibility() == View.VISIBLE);
    }

    /** The upper-case extension, at most four letters, e.g. "DOCX"; "?" when there is none. */
    public static String getExtensionLabel(AttachInformation attach) {
        String extension = AttachmentHelper.getExtension(attach).toUpperCase(Locale.US);
        return extension.isEmpty() ? "?" : extension.substring(0, Math.min(4, extension.length()));
    }
}
