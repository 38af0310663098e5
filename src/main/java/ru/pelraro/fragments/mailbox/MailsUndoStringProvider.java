package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.io.Serializable;

import park.hotm.email.app.R;

/**
 * The text of the undo bar after mails were moved, deleted or marked as spam, for their count.
 */
public class MailsUndoStringProvider implements Serializable {

    private static final long serialVersionUID = -1796395066620599087L;

    private final int count;

    public MailsUndoStringProvider(int count) {
        this.count = count;
    }

    public String getUndoString(Context context) {
        return context.getResources().getQuantityString(R.plurals.mails_moved_undo, count, count);
    }
}
