/*
 * Adapts a money attachment to the compose list and its view model, reading the id, amount and
 * newness straight from it.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.AttachmentItem;

/**
 * The compose screen's item of a money attachment.
 */
public class MailAttacheMoney implements AttachmentItem, AttachMoneyViewModel {
    private final AttachMoney money;

    public MailAttacheMoney(AttachMoney money) {
        this.money = money;
    }

    public String getId() {
        return money.getTransactionId();
    }

    public String getAmount() {
        return money.getAmount();
    }

    public boolean isNew() {
        return money.isNew();
    }

    @Override
    public boolean isExpired() {
        // Expired once the expiry time is at or before now, compared against the current epoch
        // milliseconds.
        return money.getExpiresAt() <= System.currentTimeMillis();
    }
}
