/*
 * Each start request carries an action. A send request looks up the stored parameters by their id
 * in SendMessageQueue and hands a SendMessageCommand to CommonDataManager, whose completion
 * callback picks the next notification from the CommandStatus. A queue entry is removed only on
 * success or on the user's cancel or edit, so a message that failed stays queued for a retry of
 * its account. All notifications of a message share the id derived from its queue id, so each new
 * state replaces the previous one.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.ProgressRunner;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutionListener;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageQueue;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.FilledMailActivity;

/**
 * Sends the queued messages to the mail service. While a message goes out its "sending"
 * notification shows; a sent message leaves the queue and its notification goes. Without a
 * connection the message stays queued under a "waiting" notification; a refusal of the server
 * shows the error notification (with Retry), a lost sign-in the error notification that opens
 * the sign-in. The notifications' actions come back here: retry an account's queue, cancel a
 * message, or cancel it and open its content in the compose screen again.
 */
public class SendMailService extends Service {

    static final String ACTION_SEND = "park.hotm.email.app.SEND_MAIL";
    static final String ACTION_RETRY = "park.hotm.email.app.RETRY_MAIL";
    static final String ACTION_CANCEL = "park.hotm.email.app.CANCEL_MAIL";
    static final String ACTION_EDIT = "park.hotm.email.app.EDIT_NEW_MAIL";

    public static void startSending(Context context, SendMessageParams params) {
        context.startService(new Intent(context, SendMailService.class).setAction(ACTION_SEND)
                .putExtra("params_id", params.getId()));
    }

    /** One notification a queued message. */
    static int notificationId(long paramsId) {
        // Folds the 64-bit id into an int by XORing its high half into its low half; for
        // 0x100000005 that is 0x100000005 ^ 0x1 = 0x100000004, whose low 32 bits give 4.
        return (int) (paramsId ^ (paramsId >>> 32));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SendMessageQueue queue = new SendMessageQueue(this);
        // A null intent leaves the action null, so no branch runs and the service just returns.
        String action = intent == null ? null : intent.getAction();
        long paramsId = intent == null ? 0 : intent.getLongExtra("params_id", 0);
        if (ACTION_SEND.equals(action)) {
            SendMessagePersistParamsImpl params = queue.get(paramsId);
            if (params != null) {
                send(params);
            }
        } else if (ACTION_RETRY.equals(action)) {
            // The error notification is dismissed before every queued message of the account is
            // sent again; a message that fails once more posts a new notification.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("notification_id", 0));
            for (SendMessagePersistParamsImpl params : queue.getAll(intent.getStringExtra("account"))) {
                send(params);
            }
        } else if (ACTION_CANCEL.equals(action) || ACTION_EDIT.equals(action)) {
            // The parameters are read before removal because the edit branch still needs the
            // message content afterwards.
            SendMessagePersistParamsImpl params = queue.get(paramsId);
            queue.remove(paramsId);
            // Without a notification_id extra the id is computed from the queue id, the same value
            // notify used when posting.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("notification_id", notificationId(paramsId)));
            if (ACTION_EDIT.equals(action) && params != null) {
                NewMailParameters content = new NewMailParameters.Builder().setTo(params.getTo()).setCc(params.getCc())
                        .setBcc(params.getBcc()).setSubject(params.getSubject()).setText(params.getMessageBodyPlain())
                        .addAttachments(params.getAttachments()).build();
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; the
                // cast picks the Serializable overload of putExtra.
                startActivity(new Intent(this, FilledMailActivity.class).setAction(ACTION_EDIT)
                        .putExtra("extra_new_mail_params", (Serializable) content).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // The system is not asked to recreate the service after killing it; messages still queued
        // wait for the next start request.
        return START_NOT_STICKY;
    }

    private void notify(NotificationType type, SendMessageParams params, NotificationState state) {
        int id = notificationId(params.getId());
        Notification notification = type.build(this, new SendingMessageInfo(params), state, id);
        NotificationManagerCompat.from(this).notify(id, notification);
    }

    private void send(final SendMessagePersistParamsImpl params) {
        final boolean draft = params.getSendMessageReason() == SendMessageReason.DRAFT;
        // The sending notification goes up first; the outcome posts under the same id and replaces
        // it.
        notify(NotificationType.SENDING, params, new NotificationState(draft));
        final Context context = getApplicationContext();
        // The command gets the application context, and its completion is reported through the
        // listener to onSent.
        CommonDataManager.from(context).executeCommand(new SendMessageCommand(context, params), new ExecutionListener() {
            @Override
            public void onCommandComplete(Command command) {
                onSent(params, draft, (CommandStatus<?>) command.getResult());
            }
        });
    }

    private void onSent(SendMessagePersistParamsImpl params, boolean draft, CommandStatus<?> status) {
        // Only this branch removes the message from the queue; the other outcomes leave it there
        // so Retry can send it again.
        if (status instanceof CommandStatus.OK) {
            new SendMessageQueue(this).remove(params.getId());
            NotificationManagerCompat.from(this).cancel(notificationId(params.getId()));
            ProgressRunner.from(this).sendTimer().stop();
        } else if (status instanceof CommandStatus.NETWORK_ERROR) {
            // A network error keeps the message queued and swaps the notification for the waiting
            // one.
            notify(NotificationType.WAITING, params, new NotificationState(draft));
        } else if (status instanceof CommandStatus.NO_AUTH) {
            notify(NotificationType.ERROR, params, new NotificationState(draft).setNoAuthError(true));
        } else {
            notify(NotificationType.ERROR, params, new NotificationState(draft).setRetryable(true));
        }
    }
}
