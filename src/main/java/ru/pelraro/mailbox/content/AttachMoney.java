package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * A money transfer sent with a mail: its transaction id and the sum, in the smallest unit of the
 * currency.
 */
public class AttachMoney implements Serializable {

    private static final long serialVersionUID = 6112870398331064913L;

    private final String transactionId;
    private final long amount;
    private final String currency;

    public AttachMoney(String transactionId, long amount, String currency) {
        this.transactionId = transactionId;
        this.amount = amount;
        this.currency = currency;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
