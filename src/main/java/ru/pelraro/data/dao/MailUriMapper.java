package ru.pelraro.data.dao;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Maps a uri of the mail store to the content types its observers listen for. The uri's first
 * segment names the table, {@code content://<authority>/<table>}, which gives the table's
 * directory type; a longer uri names a row too and also gives the item type. The authority root
 * names the whole store (the push filters' CONTENT_URI is the root): null, meaning every type.
 */
public class MailUriMapper {

    private static final String VENDOR = "vnd." + MailContentProvider.AUTHORITY + ".";

    public List<String> getContentTypes(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        List<String> types = new ArrayList<>();
        types.add("vnd.android.cursor.dir/" + VENDOR + segments.get(0));
        if (segments.size() > 1) {
            types.add("vnd.android.cursor.item/" + VENDOR + segments.get(0));
        }
        return types;
    }
}
