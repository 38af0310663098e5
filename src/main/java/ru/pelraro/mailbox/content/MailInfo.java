package ru.pelraro.mailbox.content;

/**
 * What a bar under a mail's body says, and the label of its button.
 */
public class MailInfo {

    private final String text;
    private final String action;

    public MailInfo(String text, String action) {
        this.text = text;
        this.action = action;
    }

    public String getText() {
        return text;
    }

    public String getAction() {
        return action;
    }
}
