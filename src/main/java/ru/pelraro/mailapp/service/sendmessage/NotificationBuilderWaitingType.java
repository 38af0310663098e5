/*
 * Builds the ongoing notification for a message or draft that is queued and waiting to be sent. It
 * combines the default subtext, the base actions plus a retry button and the send time, then wraps
 * the result in big-text style with the account as summary.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import park.hotm.email.app.R;

import ru.pelraro.util.push.NotificationChannelsCompat;

public class NotificationBuilderWaitingType extends NotificationBuilderBase {

    private static final long serialVersionUID = -2830911065197272533L;

    @Override
    Notification build(Context context, NotificationType type, SendingMessageInfo messageInfo, NotificationState state, int notificationId) {
        String channelId = NotificationChannelsCompat.from(context).getSendingChannelId();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_status_bar_send);
        builder.setColor(context.getResources().getColor(R.color.contrast_primary));

        int titleId = state.isDraft() ? R.string.notification_waiting_for_send_draft : R.string.notification_waiting_for_send;

        builder.setContentTitle(context.getString(titleId));
        CharSequence subText = getNotificationSubText(context, messageInfo);
        builder.setContentText(subText);
        // Ongoing, so the user can't swipe it away, and unlike the error builder this code sets no
        // content intent of its own.
        builder.setOngoing(true);

        ArrayList<NotificationAction> actions = getBaseActions(messageInfo);
        // RETRY is always offered while waiting, and is appended straight onto the list that
        // getBaseActions returned.
        actions.add(NotificationAction.RETRY);
        addActionsToBuilder(context, type, messageInfo, builder, actions, notificationId);

        addTimeToNotification(builder, messageInfo.getSendParamsId());

        // The snapshot is taken before the style is applied, so the public version carries no
        // big-text layout.
        builder.setPublicVersion(builder.build());

        return new NotificationCompat.BigTextStyle(builder)
                .setBigContentTitle(context.getString(titleId))
                .bigText(subText)
                .setSummaryText(messageInfo.getLogin())
                .build();
    }


}
