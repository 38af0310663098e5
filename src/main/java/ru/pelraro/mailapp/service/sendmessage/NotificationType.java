/*
 * Ties each kind of send-status notification to one builder instance shared by all its uses; build
 * passes the constant itself along, so the builder knows which kind it renders and can pass it on
 * to the actions it attaches.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;

/**
 * The send-status notifications: while sending, waiting for the network, and after an error.
 */
public enum NotificationType {
    SENDING(new NotificationBuilderSendingType()),
    WAITING(new NotificationBuilderWaitingType()),
    ERROR(new NotificationBuilderErrorType());

    private final NotificationBuilderBase builder;

    NotificationType(NotificationBuilderBase builder) {
        this.builder = builder;
    }

    public Notification build(Context context, SendingMessageInfo messageInfo, NotificationState state, int notificationId) {
        return builder.build(context, this, messageInfo, state, notificationId);
    }
}
