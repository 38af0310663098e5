/*
 * Holds one queued message as mutable fields: createInstance gives a blank object and the setters
 * fill it. Attachments are not held as a list but as the attachments editor's saved state, which
 * getAttachments reads on each call. Because the class is Serializable with no transient fields,
 * every field type, the editor state included, must be serializable for the object to be written.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * A message kept in the send queue until the send service has delivered it; the queue gives it
 * its id.
 */
public class SendMessagePersistParamsImpl implements SendMessageParams, Serializable {
    /**
     * Fixed at 1, so a stored copy still reads after compatible field changes; changing it makes
     * copies written earlier fail to load.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String login;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String messageBodyPlain;
    private String messageBodyHtml;
    private AttachmentsEditor.State attachmentsState;
    /**
     * With these defaults, a message whose type and reason setters are never called goes out as a
     * new mail rather than with null type and reason.
     */
    private SendMessageType sendMessageType = SendMessageType.NEW_MAIL;
    private SendMessageReason sendMessageReason = SendMessageReason.NEW_MAIL;
    private String sendingModeMessageId;
    /**
     * Stays 0 unless setSendDate is called, which by the interface's rule means an immediate send.
     */
    private long sendDate;
    private String htmlBodyFactory;
    private MailItemTransactionCategory transactionCategory;

    /**
     * The new instance has id 0, send date 0, every string null and no attachments state.
     */
    public static SendMessagePersistParamsImpl createInstance() {
        return new SendMessagePersistParamsImpl();
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    @Override
    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getMessageBodyPlain() {
        return messageBodyPlain;
    }

    public void setMessageBodyPlain(String messageBodyPlain) {
        this.messageBodyPlain = messageBodyPlain;
    }

    @Override
    public String getMessageBodyHtml() {
        return messageBodyHtml;
    }

    public void setMessageBodyHtml(String messageBodyHtml) {
        this.messageBodyHtml = messageBodyHtml;
    }

    /**
     * Keeps the state object itself. The list is read from it on each getAttachments call, so it
     * reflects the state at that moment. Passing null brings getAttachments back to an empty list.
     */
    public void saveAttachmentsEditorState(AttachmentsEditor.State state) {
        this.attachmentsState = state;
    }

    @Override
    public List<MailAttacheEntry> getAttachments() {
        // With no saved state, each call returns a new empty list, so a caller that adds to it
        // leaves this object unchanged.
        return attachmentsState == null ? new ArrayList<MailAttacheEntry>() : attachmentsState.getAttachments();
    }

    @Override
    public SendMessageType getSendMessageType() {
        return sendMessageType;
    }

    public void setSendMessageType(SendMessageType sendMessageType) {
        this.sendMessageType = sendMessageType;
    }

    @Override
    public SendMessageReason getSendMessageReason() {
        return sendMessageReason;
    }

    public void setSendMessageReason(SendMessageReason sendMessageReason) {
        this.sendMessageReason = sendMessageReason;
    }

    @Override
    public String getSendingModeMessageId() {
        return sendingModeMessageId;
    }

    public void setSendingModeMessageId(String sendingModeMessageId) {
        this.sendingModeMessageId = sendingModeMessageId;
    }

    @Override
    public long getSendDate() {
        return sendDate;
    }

    public void setSendDate(long sendDate) {
        this.sendDate = sendDate;
    }

    @Override
    public String getHtmlBodyFactory() {
        return htmlBodyFactory;
    }

    public void setHtmlBodyFactory(String htmlBodyFactory) {
        this.htmlBodyFactory = htmlBodyFactory;
    }

    /**
     * Not part of SendMessageParams, so code that holds the object only through that interface
     * cannot read the category.
     */
    public MailItemTransactionCategory getTransactionCategory() {
        return transactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        this.transactionCategory = transactionCategory;
    }
}
