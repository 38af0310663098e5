package ru.pelraro.fragments.mailbox;

import android.view.View;

/**
 * A message for the user with an optional action, shown for a while by a snackbar host.
 */
public class MailboxAccessRequest {

    private String message;
    private String actionText;
    private View.OnClickListener action;
    private int duration;

    public MailboxAccessRequest setMessage(String message) {
        this.message = message;
        return this;
    }

    public MailboxAccessRequest setAction(String actionText, View.OnClickListener action) {
        this.actionText = actionText;
        this.action = action;
        return this;
    }

    /** How long it shows, in milliseconds. */
    public MailboxAccessRequest setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public String getActionText() {
        return actionText;
    }

    public View.OnClickListener getAction() {
        return action;
    }
}
