package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * What the compose screen is told of the suggested replies of the mail answered: whether it had
 * some, whether the user saw them, and whether the answer started from one.
 */
public class SmartReplyFragmentParams implements Serializable, Parcelable {

    private static final long serialVersionUID = 8611042474458963412L;

    private boolean smartReplyAvailable;
    private boolean smartReplyShown;
    private boolean onView;

    public boolean hasSmartReply() {
        return smartReplyAvailable;
    }

    public boolean beenViewedSmartReply() {
        return smartReplyShown;
    }

    public boolean isLaunchFromSmartReply() {
        return onView;
    }

    public static final Creator<SmartReplyFragmentParams> CREATOR = new Creator<SmartReplyFragmentParams>() {
        @Override
        public SmartReplyFragmentParams createFromParcel(Parcel in) {
            SmartReplyFragmentParams params = new SmartReplyFragmentParams();
            params.smartReplyAvailable = in.readByte() == 1;
            params.smartReplyShown = in.readByte() == 1;
            params.onView = in.readByte() == 1;
            return params;
        }

        @Override
        public SmartReplyFragmentParams[] newArray(int size) {
            return new SmartReplyFragmentParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (smartReplyAvailable ? 1 : 0));
        dest.writeByte((byte) (smartReplyShown ? 1 : 0));
        dest.writeByte((byte) (onView ? 1 : 0));
    }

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

        public Builder setOnView(boolean onView) {
            params.onView = onView;
            return this;
        }

        public SmartReplyFragmentParams build() {
            return params;
        }
    }
}
