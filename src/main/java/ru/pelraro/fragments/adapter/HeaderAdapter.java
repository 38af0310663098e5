package ru.pelraro.fragments.adapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailAttacheMoney;

/**
 * Keeps the mail view's header lists in step: a cancelled money transfer leaves the attachment
 * list.
 */
public class HeaderAdapter {

    public void cancelTransaction(AttachmentsAdapter adapter, String transactionId) {
        if (adapter == null || transactionId == null) {
            return;
        }
        List<AttachmentItem> kept = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AttachmentItem item = adapter.getAttachment(i);
            if (!(item instanceof MailAttacheMoney && transactionId.equals(((MailAttacheMoney) item).getId()))) {
                kept.add(item);
            }
        }
        adapter.setAttachments(kept);
    }
}
