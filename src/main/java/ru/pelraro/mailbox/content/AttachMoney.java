/*
 * Holds one money transfer's four values, all fixed at construction. It can be passed by Java
 * serialization or as an Android Parcel through writeToParcel and CREATOR.
 */
package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A money transfer attached to a mail: its transaction id, amount, the time it expires (ms) and
 * whether the transaction was created in this compose screen.
 */
public class AttachMoney implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;
    private final String transactionId;
    private final String amount;
    private final long expiresAt;
    private final boolean isNew;

    public AttachMoney(String transactionId, String amount, long expiresAt, boolean isNew) {
        this.transactionId = transactionId;
        this.amount = amount;
        this.expiresAt = expiresAt;
        this.isNew = isNew;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAmount() {
        return amount;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields in this same order: string, string, long, int. Changing the
        // order on one side alone shifts every later field.
        dest.writeString(transactionId);
        dest.writeString(amount);
        dest.writeLong(expiresAt);
        // The boolean is written as an int, 1 or 0; for example, true writes 1, which
        // createFromParcel reads back as 1 == 1, which is true.
        dest.writeInt(isNew ? 1 : 0);
    }

    public static final Creator<AttachMoney> CREATOR = new Creator<AttachMoney>() {
        @Override
        public AttachMoney createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order of
            // writeToParcel.
            return new AttachMoney(in.readString(), in.readString(), in.readLong(), in.readInt() == 1);
        }

        @Override
        public AttachMoney[] newArray(int size) {
            return new AttachMoney[size];
        }
    };
}
