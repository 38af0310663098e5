/*
 * Holds one search text and carries it between components as a Parcelable: writeToParcel writes
 * the single string and CREATOR rebuilds the search from it through the constructor.
 */
package ru.pelraro.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search in the mailbox: the text searched for. Parcelable, so a screen can pass it on.
 */
public class MailboxSearch implements Parcelable {

    /**
     * Fixed at construction; it may be null, which the parcel carries as null too.
     */
    private final String mQuery;

    public static final Creator<MailboxSearch> CREATOR = new Creator<MailboxSearch>() {
        @Override
        public MailboxSearch createFromParcel(Parcel in) {
            return new MailboxSearch(in.readString());
        }

        @Override
        public MailboxSearch[] newArray(int size) {
            return new MailboxSearch[size];
        }
    };

    public MailboxSearch(String query) {
        mQuery = query;
    }

    public String getQuery() {
        return mQuery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mQuery);
    }
}
