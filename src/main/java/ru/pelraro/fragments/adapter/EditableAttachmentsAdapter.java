package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.List;

/**
 * The attachment gallery of a mail being written: tiles can be removed.
 */
public class EditableAttachmentsAdapter extends AttachMoneyAdapter {
    private final String login;

    public EditableAttachmentsAdapter(Context context, List<? extends AttachmentItem> attachments, String login,
                                      AttachmentRemoveListener removeListener) {
        super(context, attachments, removeListener);
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
