package ru.pelraro.mailbox.content;

/**
 * A money transfer of a mail in the attachment list.
 */
public class MailAttacheMoney implements AttachMoneyViewModel {

    private final AttachMoney money;

    public MailAttacheMoney(AttachMoney money) {
        this.money = money;
    }

    @Override
    public String getId() {
        return money.getTransactionId();
    }

    public AttachMoney getMoney() {
        return money;
    }
}
