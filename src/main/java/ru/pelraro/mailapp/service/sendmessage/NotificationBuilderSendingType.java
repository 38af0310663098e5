/*
 * Builds the ongoing progress notification shown while a message is sent or a draft is saved. It
 * fills either a fresh builder with the base buttons or the builder supplied by the state with
 * title, text, progress and timestamp, then wraps it in big-text style.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import park.hotm.email.app.R;

import ru.pelraro.util.push.NotificationChannelsCompat;

public class NotificationBuilderSendingType extends NotificationBuilderBase {

    private static final long serialVersionUID = 2380277603714484013L;

    @Override
    Notification build(Context context, NotificationType type, SendingMessageInfo messageInfo, NotificationState state, int notificationId) {
        int titleId;

        if (state.isDraft()) {
            titleId = R.string.mapp_save_draft_progress;
        } else {
            titleId = R.string.notification_sending_message;
        }

        NotificationCompat.Builder builder;

        // A custom builder from the state is reused as it is, and base actions are added only to a
        // fresh builder, so buttons already on the custom one are left as they were.
        if (state.getCustomBuilder() == null) {
            String channelId = NotificationChannelsCompat.from(context).getSendingChannelId();
            builder = new NotificationCompat.Builder(context, channelId);
            addActionsToBuilder(context, type, messageInfo, builder, getBaseActions(messageInfo), notificationId);
        } else {
            builder = state.getCustomBuilder();
        }

        builder.setSmallIcon(R.drawable.ic_status_bar_send);
        builder.setColor(context.getResources().getColor(R.color.contrast_primary));
        builder.setContentTitle(context.getString(titleId));
        builder.setContentText(getNotificationSubText(context, messageInfo));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // Ongoing stops the user from swiping it away, alert-once keeps repeated updates quiet,
        // and a progress of 0 shows an indeterminate bar: with max 100, progress 0 animates while
        // progress 40 shows 40%.
        builder.setProgress(state.getMaxProgress(), state.getProgress(), state.getProgress() == 0);

        addTimeToNotification(builder, messageInfo.getSendParamsId());

        builder.setPublicVersion(builder.build());

        return new NotificationCompat.BigTextStyle(builder)
                .setBigContentTitle(context.getString(titleId))
                .bigText(getNotificationSubText(context, messageInfo))
                .setSummaryText(messageInfo.getLogin())
                .build();
    }


}
