/*
 * Turns file paths into local-file mail attachments. fromFileSet, fromPaths and fromCloudIntent
 * each reduce their input to a path list, then pass it to fromFilePaths, which builds one entry
 * per path. A null input gives an empty, modifiable list rather than null.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;

/**
 * Attachments made from the file paths the pickers return.
 */
public final class AttachmentsHelper {

    private AttachmentsHelper() {
    }

    public static List<MailAttacheEntry> fromFilePaths(List<String> paths) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                // Duplicates are kept: each path, repeated or not, yields its own entry.
                entries.add(new MailAttacheEntryLocalFile(path));
            }
        }
        return entries;
    }

    public static List<MailAttacheEntry> fromFileSet(Collection<String> paths) {
        return fromFilePaths(paths == null ? null : new ArrayList<>(paths));
    }

    /** The paths' files that are not attached yet. */
    public static List<MailAttacheEntry> fromPaths(List<String> paths, List<MailAttacheEntry> added) {
        List<MailAttacheEntry> entries = fromFilePaths(paths);
        // Drops every new entry that equals, by the entries' equals, one in added. For example,
        // with paths [a, b], an entry for a already added, and entries that compare by path, only
        // b remains.
        entries.removeAll(added);
        return entries;
    }

    /** Files the cloud picker downloaded: their paths under EXT_FILE_SET. */
    public static List<MailAttacheEntry> fromCloudIntent(Context context, Intent intent) {
        return fromFilePaths(intent == null ? null : intent.getStringArrayListExtra("EXT_FILE_SET"));
    }
}
