package ru.pelraro.fragments.mailbox;

import java.util.Locale;

/**
 * Reads the address of a mailto link.
 */
public final class MailtoParser {

    private static final String MAILTO = "mailto:";

    private MailtoParser() {
    }

    /**
     * "mailto:" and the address of a mailto link (its query left out), or null for any other
     * text.
     */
    public static String parseMailto(String url) {
        if (url == null || !url.toLowerCase(Locale.US).startsWith(MAILTO)) {
            return null;
        }
        String address = url.substring(MAILTO.length());
        int query = address.indexOf('?');
        if (query >= 0) {
            address = address.substring(0, query);
        }
        return address.isEmpty() ? null : MAILTO + address;
    }
}
