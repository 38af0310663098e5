/*
 * Defines the three buttons that the send-status notifications can offer. Each one turns a
 * message's info into a NotificationCompat.Action whose PendingIntent starts a service in this
 * app, with an action string that names the request. The builders pick constants and call create,
 * and the error builder also reuses the returned intent as the tap target of the whole
 * notification.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import park.hotm.email.app.R;

public enum NotificationAction {
    CANCEL_WITH_EDIT {
        @Override
        NotificationCompat.Action create(Context context, SendingMessageInfo messageInfo, NotificationType type, int notificationId) {
            // The request code is the hash of the unique message id, so each message gets its own
            // PendingIntent, and Android also tells them apart by action, so the three constants
            // don't collide for one message. FLAG_UPDATE_CURRENT puts in fresh extras when the
            // same action is rebuilt for that message, and FLAG_ONE_SHOT lets the intent fire
            // once.
            PendingIntent intent = PendingIntent.getService(context, messageInfo.getUniqMessageId().hashCode(), new Intent("park.hotm.email.app.EDIT_NEW_MAIL")
                    .putExtra("sending_message_id", messageInfo.getUniqMessageId())
                    .putExtra("params_id", messageInfo.getSendParamsId())
                    .putExtra("notification_type", type)
                    .putExtra("account", messageInfo.getLogin())
                    .putExtra("notification_id", notificationId)
                    .setPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses the same icon and label as CANCEL, so the two differ only in the intent action
            // they send.
            int notificationIcon = R.drawable.ic_notification_cancel;
            String notificationName = context.getString(R.string.notification_action_cancel);
            return new NotificationCompat.Action.Builder(notificationIcon, notificationName, intent)
                    .build();
        }
    }, CANCEL {
        @Override
        NotificationCompat.Action create(Context context, SendingMessageInfo messageInfo, NotificationType type, int notificationId) {
            // Carries the same extras as CANCEL_WITH_EDIT, including the message and params ids,
            // under the cancel action instead of the edit one.
            PendingIntent intent = PendingIntent.getService(context, messageInfo.getUniqMessageId().hashCode(), new Intent("park.hotm.email.app.CANCEL_MAIL")
                    .putExtra("sending_message_id", messageInfo.getUniqMessageId())
                    .putExtra("params_id", messageInfo.getSendParamsId())
                    .putExtra("notification_type", type)
                    .putExtra("account", messageInfo.getLogin())
                    .putExtra("notification_id", notificationId)
                    .setPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            int notificationIcon = R.drawable.ic_notification_cancel;
            String notificationName = context.getString(R.string.notification_action_cancel);
            return new NotificationCompat.Action.Builder(notificationIcon, notificationName, intent)
                    .build();
        }
    }, RETRY {
        @Override
        NotificationCompat.Action create(Context context, SendingMessageInfo messageInfo, NotificationType type, int notificationId) {
            // Unlike the cancel actions, this intent carries only the notification type, account
            // and notification id, with no message or params id.
            PendingIntent intent = PendingIntent.getService(context, messageInfo.getUniqMessageId().hashCode(), new Intent("park.hotm.email.app.RETRY_MAIL")
                    .putExtra("notification_type", type)
                    .putExtra("account", messageInfo.getLogin())
                    .putExtra("notification_id", notificationId)
                    .setPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            int notificationIcon = R.drawable.ic_notification_try_again;
            String notificationName = context.getString(R.string.retry);
            return new NotificationCompat.Action.Builder(notificationIcon, notificationName, intent)
                    .build();
        }
    };

    /**
     * Each constant implements this, and the caller's notification id is passed back in the intent
     * extras.
     */
    abstract NotificationCompat.Action create(Context context, SendingMessageInfo messageInfo, NotificationType type, int notificationId);
}
