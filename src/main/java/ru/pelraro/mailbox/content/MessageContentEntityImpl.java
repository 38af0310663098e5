package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.newmail.MessageContent;

/**
 * A mail's content as the compose modes quote it: id, plain and HTML body.
 */
public class MessageContentEntityImpl implements MessageContent {
    private final String id;
    private final String bodyPlain;
    private final String bodyHtml;

    public MessageContentEntityImpl(String id, String bodyPlain, String bodyHtml) {
        this.id = id;
        this.bodyPlain = bodyPlain;
        this.bodyHtml = bodyHtml;
    }

    /** No original mail (a new mail). */
    public static MessageContentEntityImpl empty() {
        return new MessageContentEntityImpl("", "", "");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBodyPlain() {
        return bodyPlain;
    }

    @Override
    public String getBodyHTML() {
        return bodyHtml;
    }
}
