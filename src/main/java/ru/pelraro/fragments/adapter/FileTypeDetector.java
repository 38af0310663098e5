package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import park.hotm.email.app.R;
import ru.pelraro.mailbox.content.FileType;

/**
 * Picks the file type drawing of an attachment from its extension. Documents, sheets, archives
 * and pictures have an icon of their own; other extensions are written out on a plain background.
 */
public class FileTypeDetector {

    private static final List<String> DOCUMENTS = Arrays.asList("doc", "docx", "odt", "rtf", "txt", "pdf");
    private static final List<String> SHEETS = Arrays.asList("xls", "xlsx", "ods", "csv");
    private static final List<String> ARCHIVES = Arrays.asList("zip", "rar", "7z", "gz");
    private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    public Object getFileType(String extension, Context context) {
        if (DOCUMENTS.contains(extension)) {
            return new FileType(R.drawable.attach_type_document_bg, R.drawable.ic_attach_type_file);
        } else if (SHEETS.contains(extension)) {
            return new FileType(R.drawable.attach_type_sheet_bg, R.drawable.ic_attach_type_file);
        } else if (ARCHIVES.contains(extension)) {
            return new FileType(R.drawable.attach_type_archive_bg, R.drawable.ic_attach_type_file);
        } else if (PICTURES.contains(extension)) {
            return new FileType(R.drawable.attach_type_picture_bg, R.drawable.ic_attach_type_picture);
        }
        return new FileType(R.drawable.attach_type_unknown_bg, 0);
    }

    public static boolean isKnownExtension(String extension, Context context) {
        return ((FileType) new FileTypeDetector().getFileType(extension, context)).getRes() != 0;
    }

    /** Pictures have a full-colour icon that fills its container to the top. */
    public static boolean isFullColorIcon(String extension, Context context) {
        return PICTURES.contains(extension);
    }
}
