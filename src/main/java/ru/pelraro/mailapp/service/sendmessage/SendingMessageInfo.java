/*
 * Copies the few fields of a SendMessageParams that the notifications need into a Serializable
 * snapshot taken at construction; later changes to the parameters are not seen by it.
 */
package ru.pelraro.mailapp.service.sendmessage;

import java.io.Serializable;

import ru.pelraro.mailbox.content.SendMessageParams;

/**
 * What the send-status notifications show of a queued message and how their actions find it.
 */
public class SendingMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long sendParamsId;
    private final String login;
    private final String to;
    private final String subject;

    public SendingMessageInfo(SendMessageParams params) {
        this.sendParamsId = params.getId();
        this.login = params.getLogin();
        this.to = params.getTo();
        this.subject = params.getSubject();
    }

    public String getUniqMessageId() {
        return login + ":" + sendParamsId;
    }

    public long getSendParamsId() {
        return sendParamsId;
    }

    public String getLogin() {
        return login;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }
}
