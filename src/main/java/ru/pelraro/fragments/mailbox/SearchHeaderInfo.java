/*
 * Wraps a mail header info for a message opened from search results and adds the search plus a
 * flag telling whether the search activity opened it. It travels as a Parcelable. writeToParcel
 * writes the wrapped data, then the search, then one flag byte, and the parcel constructor reads
 * them back in that same order. getViewActivityIntent builds the intent that opens the message,
 * with the search, the flag and the wrapped header as extras.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import park.hotm.email.app.R;

import ru.pelraro.data.entities.MailboxSearch;

public class SearchHeaderInfo<T extends Parcelable> extends HeaderInfoWrapper<T> {
    private static final long serialVersionUID = -1011097472456450217L;

    private final MailboxSearch mMailboxSearch;
    /**
     * Not final because setFromSearchActivity sets it after construction. It defaults to false.
     */
    private boolean mFromSearchActivity;

    /**
     * Always builds a SearchHeaderInfo with a Parcelable type argument, because generic type
     * arguments are erased and so are not kept in the parcel.
     */
    public static final Creator<SearchHeaderInfo<? extends Parcelable>> CREATOR = new Creator<SearchHeaderInfo<? extends Parcelable>>() {
        public SearchHeaderInfo<? extends Parcelable> readSearchHeaderInfo(Parcel source) {
            return new SearchHeaderInfo<Parcelable>(source);
        }

        @Override
        public SearchHeaderInfo<? extends Parcelable> createFromParcel(Parcel in) {
            return readSearchHeaderInfo(in);
        }

        public SearchHeaderInfo<? extends Parcelable>[] newSearchHeaderInfoArray(int size) {
            return new SearchHeaderInfo[size];
        }

        @Override
        public SearchHeaderInfo<? extends Parcelable>[] newArray(int size) {
            return newSearchHeaderInfoArray(size);
        }
    };

    public SearchHeaderInfo(MailViewFragment.HeaderInfo<T> info, MailboxSearch mailboxSearch) {
        super(info);
        mMailboxSearch = mailboxSearch;
    }

    protected SearchHeaderInfo(Parcel parcel) {
        super(parcel);
        // Read with MailboxSearch's class loader so the platform can rebuild the nested
        // parcelable.
        mMailboxSearch = parcel.readParcelable(MailboxSearch.class.getClassLoader());
        // Decodes the 1/0 byte written by writeToParcel; any value other than 1 reads as false.
        mFromSearchActivity = parcel.readByte() == 1;
    }

    public void setFromSearchActivity(boolean fromSearchActivity) {
        mFromSearchActivity = fromSearchActivity;
    }

    @Override
    public Intent getViewActivityIntent(Context c) {
        // The action comes from a string resource, so the receiving activity is found through its
        // intent filter rather than by class name.
        Intent intent = new Intent(c.getString(R.string.action_read_search_message));
        intent.putExtra("extra_search", (Parcelable) mMailboxSearch);
        intent.putExtra("extra_from_search_activity", mFromSearchActivity);
        // The message screen opens without a transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The wrapped header info goes into the extra, not this wrapper.
        intent.putExtra("extra_mail_header_info", (Parcelable) getWrapped());
        return intent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay in step with the parcel constructor: the search first, then the flag byte.
        dest.writeParcelable(mMailboxSearch, flags);
        dest.writeByte((byte) (mFromSearchActivity ? 1 : 0));
    }
}
