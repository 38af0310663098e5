package ru.pelraro.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Writes a mail's date for its header: the time for today, else the day and the time.
 */
public class DateFormatter {

    private static final DateFormatter INSTANCE = new DateFormatter();

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    public String format(long millis, Context context) {
        int flags = DateUtils.isToday(millis) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
