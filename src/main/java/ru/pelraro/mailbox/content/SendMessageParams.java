package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * A message as it is queued for sending.
 */
public interface SendMessageParams {

    long getId();

    String getLogin();

    String getTo();

    String getCc();

    String getBcc();

    String getSubject();

    String getMessageBodyPlain();

    String getMessageBodyHtml();

    List<MailAttacheEntry> getAttachments();

    SendMessageType getSendMessageType();

    SendMessageReason getSendMessageReason();

    String getSendingModeMessageId();

    /** Seconds since the epoch; 0 sends at once. */
    long getSendDate();

    String getHtmlBodyFactory();
}
