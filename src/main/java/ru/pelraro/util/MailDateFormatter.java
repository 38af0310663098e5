package ru.pelraro.util;

import android.content.Context;

/**
 * Writes the date of a mail announced by a push message, as mail headers show dates.
 */
public class MailDateFormatter {

    private static final MailDateFormatter INSTANCE = new MailDateFormatter();

    public static MailDateFormatter getInstance() {
        return INSTANCE;
    }

    public String formatDate(long millis, Context context) {
        return DateFormatter.getInstance().format(millis, context);
    }
}
