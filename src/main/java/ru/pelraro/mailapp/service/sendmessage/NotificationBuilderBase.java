package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Base of the send-status notification builders: the actions every such notification offers
 * (cancel the send), the summary line of the message, and the time it was queued.
 */
public abstract class NotificationBuilderBase implements Serializable {
    private static final long serialVersionUID = 1L;

    abstract Notification build(Context context, NotificationType type, SendingMessageInfo messageInfo, NotificationState state, int notificationId);

    ArrayList<NotificationAction> getBaseActions(SendingMessageInfo messageInfo) {
        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(NotificationAction.CANCEL);
        return actions;
    }

    void addActionsToBuilder(Context context, NotificationType type, SendingMessageInfo messageInfo,
                             NotificationCompat.Builder builder, List<NotificationAction> actions, int notificationId) {
        for (NotificationAction action : actions) {
            builder.addAction(action.create(context, messageInfo, type, notificationId));
        }
    }

    /** "To: <recipients>" and the subject (or "no subject"). */
    CharSequence getNotificationSubText(Context context, SendingMessageInfo messageInfo) {
        String subject = TextUtils.isEmpty(messageInfo.getSubject())
                ? context.getString(R.string.mailbox_mailmessage_empty_subject) : messageInfo.getSubject();
        return context.getString(R.string.notification_message_summary, messageInfo.getTo(), subject);
    }

    /** Tapping opens the sign-in of the account. */
    PendingIntent createOnNoAuthIntent(Context context, String login) {
        Intent intent = new Intent(context, SplashScreenActivity.class).putExtra("login", login)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, login == null ? 0 : login.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The queue id of a message is the time it was queued. */
    void addTimeToNotification(NotificationCompat.Builder builder, long sendParamsId) {
        builder.setWhen(sendParamsId).setShowWhen(true);
    }
}
