package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * How a reply was started from the mail view: whether the mail offered smart replies, whether
 * they were shown, and whether the reply was started by tapping one.
 */
public class SmartReplyFragmentParams implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;
    private boolean smartReplyAvailable;
    private boolean smartReplyShown;
    private boolean launchFromSmartReply;

    public boolean hasSmartReply() {
        return smartReplyAvailable;
    }

    public boolean beenViewedSmartReply() {
        return smartReplyShown;
    }

    public boolean isLaunchFromSmartReply() {
        return launchFromSmartReply;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<SmartReplyFragmentParams> CREATOR = new Creator<SmartReplyFragmentParams>() {
        @Override
        public SmartReplyFragmentParams createFromParcel(Parcel in) {
            return (SmartReplyFragmentParams) in.readSerializable();
        }

        @Override
        public SmartReplyFragmentParams[] newArray(int size) {
            return new SmartReplyFragmentParams[size];
        }
    };

    public static class Builder {
        private final SmartReplyFragmentParams params = new SmartReplyFragmentParams();

        public Builder setSmartReplyAvailable(boolean available) {
            params.smartReplyAvailable = available;
            return this;
        }

        public Builder setSmartReplyShown(boolean shown) {
            params.smartReplyShown = shown;
            return this;
        }

        /** Started by tapping a smart reply (true) or from the reply button (false). */
        public Builder setOnView(boolean launchFromSmartReply) {
            params.launchFromSmartReply = launchFromSmartReply;
            return this;
        }

        public SmartReplyFragmentParams build() {
            return params;
        }
    }
}
