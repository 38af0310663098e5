package ru.pelraro.util.push;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Takes away the notices of new mails: a mail's notice stands under its account (tag) and the
 * hash of its id.
 */
public class NotificationHandler {

    private final Context context;

    private NotificationHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NotificationHandler from(Context context) {
        return new NotificationHandler(context);
    }

    public void clearNotification(ClearNotificationParams params) {
        for (String messageId : params.getMessageIds()) {
            NotificationManagerCompat.from(context).cancel(params.getAccount(), messageId.hashCode());
        }
    }
}
