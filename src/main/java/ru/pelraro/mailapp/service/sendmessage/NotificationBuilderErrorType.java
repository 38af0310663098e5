/*
 * Builds the notification shown when sending a message or saving a draft fails. The
 * NotificationState decides the title, the text, which buttons appear and what a tap does. Helpers
 * inherited from NotificationBuilderBase supply the default text, base actions, timestamp and
 * action wiring.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.util.push.NotificationChannelsCompat;

public class NotificationBuilderErrorType extends NotificationBuilderBase {

    private static final long serialVersionUID = 5078537493954232536L;

    @Override
    Notification build(Context context, NotificationType type, SendingMessageInfo messageInfo, NotificationState state, int notificationId) {
        String channelId = NotificationChannelsCompat.from(context).getSendingChannelId();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_status_bar_error);
        builder.setColor(context.getResources().getColor(R.color.contrast_primary));

        int titleId;
        CharSequence subText;

        if (state.isDraft()) {
            titleId = R.string.notification_draft_sending_error;
        } else {
            titleId = R.string.notification_sending_error;
        }

        // A non-empty subtext from the state is used first, and a null or empty one falls back to
        // the default text built from the message info.
        if (TextUtils.isEmpty(state.getSubText())) {
            subText = getNotificationSubText(context, messageInfo);
        } else {
            subText = state.getSubText();
        }

        builder.setContentTitle(context.getString(titleId));
        builder.setContentText(subText);
        builder.setSubText(messageInfo.getLogin());

        // Copied into a new list so that appending RETRY leaves the list returned by
        // getBaseActions untouched.
        List<NotificationAction> actions = new ArrayList<>(getBaseActions(messageInfo));
        if (!state.isEditable()) {
            actions.add(NotificationAction.RETRY);
        }

        // On an auth error, a tap opens the no-auth intent for the account and clears the
        // notification, and no action buttons are added.
        if (state.isNoAuthError()) {
            builder.setContentIntent(createOnNoAuthIntent(context, messageInfo.getLogin()));
            builder.setAutoCancel(true);
        } else {
            // Retryable takes priority over editable, so a state that is both makes a tap retry. A
            // state that is neither gets no tap target here.
            if (state.isRetryable()) {
                builder.setContentIntent(NotificationAction.RETRY.create(context, messageInfo, type, notificationId).getActionIntent());
            } else if (state.isEditable()) {
                builder.setContentIntent(NotificationAction.CANCEL_WITH_EDIT.create(context, messageInfo, type, notificationId).getActionIntent());
            }

            addActionsToBuilder(context, type, messageInfo, builder, actions, notificationId);
        }

        addTimeToNotification(builder, messageInfo.getSendParamsId());

        // Snapshots the builder before the big-text style is applied, so the public version shows
        // the plain title and text.
        builder.setPublicVersion(builder.build());


        return new NotificationCompat.BigTextStyle(builder)
                .setBigContentTitle(context.getString(titleId))
                .bigText(subText)
                .setSummaryText(messageInfo.getLogin())
                .build();
    }

}
