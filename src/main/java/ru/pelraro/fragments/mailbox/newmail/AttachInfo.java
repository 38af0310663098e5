package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailMessageContent;

/**
 * The list of a mail's attachments written under a forwarded body: one line a file, with its
 * name and/or size, joined by the separator.
 */
public class AttachInfo {
    private final Context context;
    private final List<String> names = new ArrayList<>();
    private final List<Long> sizes = new ArrayList<>();
    private String separator = "\n";
    private boolean withNames;
    private boolean withSizes;

    private AttachInfo(Context context) {
        this.context = context;
    }

    /** No attachments. */
    public static AttachInfo of(Context context) {
        return new AttachInfo(context);
    }

    /** The attachments of a mail; the mail's content holds none of its files yet. */
    public static AttachInfo of(Context context, MailMessageContent content) {
        return new AttachInfo(context);
    }

    public AttachInfo add(String name, long size) {
        names.add(name);
        sizes.add(size);
        return this;
    }

    public AttachInfo withSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    public AttachInfo withNames() {
        withNames = true;
        return this;
    }

    public AttachInfo withSizes() {
        withSizes = true;
        return this;
    }

    public AttachInfo build() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (out.length() > 0) {
                out.append(separator);
            }
            if (withNames) {
                out.append(names.get(i));
            }
            if (withSizes) {
                out.append(withNames ? " (" : "").append(Formatter.formatShortFileSize(context, sizes.get(i))).append(withNames ? ")" : "");
            }
        }
        return out.toString();
    }
}
